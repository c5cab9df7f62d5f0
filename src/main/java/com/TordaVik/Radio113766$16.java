/*
 * Fills Radio113766's track fields from fetched metadata plus the captured item's title and
 * description, then replaces dialog 3 with dialog 2.
 */
package com.TordaVik;

final class Radio113766$16 implements TrackInfoCallback
{
  final Radio113766 radio;

  final AudioItem item;

  Radio113766$16(Radio113766 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackInfo loadResult)
  {
    radio.removeDialog(3);
    radio.clearTrackInfo();

    radio.trackTitle = item.title;
    // A null result blanks artist, album and year instead of failing, so the dialog still opens.
    if (loadResult == null) {
      radio.trackArtist = "";
      radio.trackAlbum = "";
      radio.trackYear = "";
    } else {
      radio.trackArtist = loadResult.artist;
      radio.trackAlbum = loadResult.album;
      radio.trackYear = loadResult.year;
    }
    radio.trackShoutcast = "";
    radio.trackDescription = item.description;

    radio.bindTrackInfo();
    radio.showingTrackInfo = true;
    radio.hideLoadingMessage();
    radio.showDialog(2);
  }
}
