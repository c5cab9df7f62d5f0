/*
 * Opens the track info dialog for the captured item using only its title and description, blanking
 * the artist, album, year and shoutcast fields.
 */
package com.TordaVik;

final class Radio113766$17 implements Runnable {
  final Radio113766 radio;

  final AudioItem item;

  Radio113766$17(Radio113766 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    radio.clearTrackInfo();

    radio.hideLoadingMessage();
    radio.trackTitle = item.title;
    radio.trackArtist = "";
    radio.trackAlbum = "";
    radio.trackYear = "";
    radio.trackShoutcast = "";
    radio.trackDescription = item.description;

    // All fields are set before binding, so dialog 2 opens with them.
    radio.bindTrackInfo();
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
