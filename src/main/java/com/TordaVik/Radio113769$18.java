/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.TordaVik;

import android.widget.Toast;

final class Radio113769$18
  implements Runnable
{
  final Radio113769 this$0;
  
  Radio113769$18(Radio113769 paramRadio113769)
  {
    this$0 = paramRadio113769;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
