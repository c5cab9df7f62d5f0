/*
 * Listener for an AudioItemRequest made for one AudioItem: it passes the result and that item to
 * the activity's access$3100.
 */
package com.TordaVik;

final class Shoutcastradio_1604156269_d55a98e0c3$15 implements AudioItemRequest.Listener
{
    final Shoutcastradio_1604156269_d55a98e0c3 activity;
    final AudioItem audioItem;

    Shoutcastradio_1604156269_d55a98e0c3$15(Shoutcastradio_1604156269_d55a98e0c3 shoutcastradio_1604156269_d55a98e0c, AudioItem item)
    {
        activity = shoutcastradio_1604156269_d55a98e0c;
        audioItem = item;
    }

    @Override
    public final void onResult(AudioItemResult result)
    {
        Shoutcastradio_1604156269_d55a98e0c3.access$3100(activity, audioItem, result);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // Only status codes -3 and -1 store the message in the activity's errorMessage; any other
        // code leaves it unchanged.
        if (i == -3 || i == -1)
        {
            activity.errorMessage = s;
        }
    }
}
