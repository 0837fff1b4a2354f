/*
 * Stand-in for the Lechange open SDK (com.lechange.opensdk), which is not served: the listener of
 * a two-way talk. The stand-in LCOpenSDK_Talk reports the opening of a talk to onTalkResult with
 * code "4" (talk ready); the audio callbacks come from the real SDK's audio path, which the
 * stand-in does not have.
 */
package com.lechange.opensdk.listener;

public abstract class LCOpenSDK_TalkerListener {

    /**
     * A result of the talk: msgCode 99 is the network, otherwise the talk connection; code "4"
     * means the talk is open.
     */
    public void onTalkResult(String code, int msgCode) {
    }

    public void onTalkPlayReady() {
    }

    /**
     * Audio from the device. The real SDK plays it itself unless the subclass takes it over.
     */
    public void onAudioReceive(byte[] data, int length, int audioFormat, int sampleRate, int sampleDepth) {
    }

    /**
     * Audio recorded from the microphone, before it is sent.
     */
    public void onAudioRecord(byte[] data, int length, int audioFormat, int sampleRate, int sampleDepth) {
    }
}
