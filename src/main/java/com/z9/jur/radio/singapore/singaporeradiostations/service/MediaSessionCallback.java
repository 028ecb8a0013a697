package com.z9.jur.radio.singapore.singaporeradiostations.service;

import android.content.Intent;
import android.media.session.MediaSession;
import android.view.KeyEvent;

/**
 * Hands the media-button key events of the service's MediaSession to ForegroundMusicService,
 * which ignores all but a first key-down.
 */
public class MediaSessionCallback extends MediaSession.Callback {

    public ForegroundMusicService service;

    public MediaSessionCallback(ForegroundMusicService service) {
        this.service = service;
    }

    @Override
    public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
        KeyEvent event = mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (event == null) return super.onMediaButtonEvent(mediaButtonIntent);
        ForegroundMusicService.handleMediaKey(service, event, event.getAction(), event.getKeyCode());
        return true;
    }
}
