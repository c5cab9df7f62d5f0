/*
 * Fetch listener that passes a result and its item to owner.showTrackInfo; on error it keeps the
 * returned html in owner.lastBadHtml only for statuses -3 and -1 and ignores other errors.
 */
package com.TordaVik;

final class Radio121886$TrackLoaderListener implements HtmlFetchTask.DataListener {

    Radio121886$TrackLoaderListener(Radio121886 activity, AudioItem item) {
        this.owner = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int errorStatus) {
        if (errorStatus == -3 || errorStatus == -1) {
            owner.lastBadHtml = html;
        }
    }

    final Radio121886 owner;
    final AudioItem item;
}
