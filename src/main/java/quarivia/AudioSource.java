/*
 * Pairs a session with the signalling engine it uses and an integer status.
 */
package quarivia;

/**
 * A session: the engine it runs on and its status.
 */
public class AudioSource {
    CallEventHandler engine = null;
    int status = 0;

    public AudioSource(CallEventHandler engine) {
        this.engine = engine;
    }
}
