package com.TordaVik;

/** SKELETON (contract): runs a tick repeatedly on the main thread between start() and stop(). */
class BlinkController {
    BlinkController(Runnable tick) { }

    void start() { }

    void stop() { }
}
