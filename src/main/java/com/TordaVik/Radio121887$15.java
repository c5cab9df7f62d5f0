/*
 * Passes the outcome of a TrackInfoFetcher request to Radio121887: a result goes to showTrackInfo
 * with the captured item, and on error code -3 or -1 the HTML is kept in lastBadHtml; other errors
 * are ignored.
 */
package com.TordaVik;

final class Radio121887$15 implements TrackInfoFetcher.DataListener
{
    final Radio121887 radio;
    final AudioItem item;

    Radio121887$15(Radio121887 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        if ((errorCode == -3) || (errorCode == -1))
        {
            radio.lastBadHtml = html;
        }
    }

    @Override
    public final void onResult(TrackResult result)
    {
        radio.showTrackInfo(item, result);
    }
}
