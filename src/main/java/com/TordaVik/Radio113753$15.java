/*
 * Listener for an HtmlFetchTask started for one AudioItem: it keeps the HTML of results -3 and -1
 * in Radio113753.lastBadHtml and hands the final LoadResult, with the item, to
 * Radio113753.access$3100.
 */
package com.TordaVik;

final class Radio113753$15 implements HtmlFetchTask.DataListener {
    final /* synthetic */ Radio113753 radio;
    final /* synthetic */ AudioItem item;

    Radio113753$15(Radio113753 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onData(String html, int resultCode) {
        if (resultCode == -3 || resultCode == -1) {
            radio.lastBadHtml = html;
        }
    }

    @Override
    public final void onResult(LoadResult loadResult) {
        Radio113753.access$3100(radio, this.item, loadResult);
    }
}
