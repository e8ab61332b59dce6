/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev516441.app746245;

import android.widget.Toast;

final class Radio211418$18
  implements Runnable
{
  final Radio211418 this$0;

  Radio211418$18(Radio211418 paramRadio)
  {
    this.this$0 = paramRadio;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
