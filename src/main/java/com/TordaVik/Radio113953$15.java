/*
 * Passes a track data fetch result for one AudioItem to the outer Radio113953 through access$3100;
 * on error it keeps errorDetails in lastBadHtml only for codes -3 and -1 and ignores any other
 * code.
 */
package com.TordaVik;

final class Radio113953$15 implements TrackDataFetcher.DataListener
{
    final Radio113953 outer;
    final AudioItem item;

    Radio113953$15(Radio113953 radio113953, AudioItem audioitem)
    {
        outer = radio113953;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackResult trackresult)
    {
    	Radio113953.access$3100(outer, item, trackresult);
    }

    @Override
    public final void onError(String errorDetails, int errorCode)
    {
    	if (errorCode == -3 || errorCode == -1)
    	{
    		outer.lastBadHtml = errorDetails;
    	}
    }
}
