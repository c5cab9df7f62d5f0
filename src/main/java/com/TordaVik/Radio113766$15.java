/*
 * Passes a track download result to Radio113766: on success it opens the track info dialog for the
 * captured item.
 */
package com.TordaVik;

final class Radio113766$15 implements TrackLoader.DownloadListener {
  final Radio113766 radio;

  final AudioItem item;

  Radio113766$15(Radio113766 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onLoaded(LoadResult result) {

    radio.showTrackInfoDialog(item, result);

  }

  @Override
  public final void onError(String loadResult, int errorCode) {
    // Only error codes -3 and -1 keep the result text in lastBadHtml; other codes are ignored.
    if ( errorCode == -3 || errorCode == -1) {
      radio.lastBadHtml = loadResult;
    }
  }
}
