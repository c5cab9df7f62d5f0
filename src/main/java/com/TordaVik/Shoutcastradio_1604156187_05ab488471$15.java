/*
 * Download listener tied to one activity and AudioItem: it passes a finished load to the activity
 * together with that item, and stores the error message only for codes -3 and -1.
 */
package com.TordaVik;

final class Shoutcastradio_1604156187_05ab488471$15 implements TrackLoader.DownloadListener
{
    final Shoutcastradio_1604156187_05ab488471 this$0;
    final AudioItem item;

    @Override
    public final void onLoaded(LoadResult loadresult)
    {
        Shoutcastradio_1604156187_05ab488471.access$3100(this$0, item, loadresult);
    }

    Shoutcastradio_1604156187_05ab488471$15(Shoutcastradio_1604156187_05ab488471 activity, AudioItem item)
    {
        this$0 = activity;
        this.item = item;
    }

    @Override
    public final void onError(String s, int i)
    {
        // Any other error code leaves the activity's errorMessage unchanged.
        if (i == -3 || i == -1)
        {
            this$0.errorMessage = s;
        }
    }
}
