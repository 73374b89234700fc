package com.jalnofen.noor;

/*
 Live stereo reverb: pre-delay -> parallel comb bank -> series allpass diffusion.
 Runs in place on interleaved stereo float PCM.

 All delay lengths are scaled from the 44.1 kHz reference so behaviour is
 comparable at other sample rates. Level is a single knob (0..1) driving every
 weight linearly. Buffers are allocated in the constructor only.
*/
public class Reverb {

    private static final int[] COMB = {1116, 1188, 1277, 1356, 1422, 1491, 1557, 1617};
    private static final int[] APF  = {556, 441, 341, 225};
    private static final int SPREAD = 23; // right channel delay offset = stereo width

    private final float[][][] combBuf; // [ch][comb][samples]
    private final int[][] combPos;
    private final float[][] combLp;
    private final float[][][] apBuf;   // [ch][ap][samples]
    private final int[][] apPos;
    private final float[][] preBuf;
    private final int[] prePos;

    private volatile float feedback, damp, wetLevel, dryLevel;
    private volatile boolean enabled;

    public Reverb(int sampleRate) {
        combBuf = new float[2][8][];
        combPos = new int[2][8];
        combLp = new float[2][8];
        apBuf = new float[2][4][];
        apPos = new int[2][4];
        preBuf = new float[2][];
        prePos = new int[2];

        // At 44.1 kHz the first comb gets round(1116 * 1.6) = 1786 samples. At 48 kHz the factor
        // is about 1.742, which gives 1944 samples.
        final float SR_SCALE = sampleRate / 44100f * 1.6f; // comb lengths stretched by 1.6 over the 44.1 kHz reference
        for (int c = 0; c < 2; c++) {
            int off = c * SPREAD;
            for (int i = 0; i < 8; i++) {
                // The floor of 8 keeps every buffer non-empty, so position 0 is valid even at very
                // low rates.
                combBuf[c][i] = new float[Math.max(8, Math.round((COMB[i] + off) * SR_SCALE))];
            }
            for (int i = 0; i < 4; i++) {
                // Allpass lengths follow the sample rate but skip the 1.6 stretch. As with the
                // combs, the right channel adds SPREAD before scaling.
                apBuf[c][i] = new float[Math.max(8, Math.round((APF[i] + off) * sampleRate / 44100f))];
            }
            preBuf[c] = new float[Math.max(8, Math.round(0.035f * sampleRate))]; // 35 ms
        }
        // The reverb starts disabled. process does nothing until setLevel is called with on =
        // true.
        setLevel(0.6f, false);
    }

    /** level 0..1 -> audible, musical range (never silently muffled) */
    public void setLevel(float level, boolean on) {
        float l = Math.max(0f, Math.min(1f, level));
        feedback = 0.84f + 0.10f * l;   // tail length: 0.84 .. 0.94
        damp = 0.30f - 0.12f * l;       // damping eases as the room opens up
        wetLevel = 0.12f + 0.78f * l;   // how much room energy you hear
        dryLevel = 1f - 0.30f * l;      // slight natural duck as the room takes over
        enabled = on;
    }

    /** in-place processing of interleaved float stereo */
    public void process(float[] buf, int frames) {
        if (!enabled) return;
        final int preLen0 = preBuf[0].length;
        final int preLen1 = preBuf[1].length;
        // Weights are read once per call, so a concurrent setLevel takes effect at the next block
        // and never mid-block.
        final float fb = feedback, dmp = damp, wet = wetLevel, dry = dryLevel;
        for (int i = 0; i < frames; i++) {
            for (int ch = 0; ch < 2; ch++) {
                int idx = i * 2 + ch;
                float in = buf[idx];

                // pre-delay
                float[] pre = preBuf[ch];
                // Reading before writing makes the pre-delay equal the whole buffer length. At 48
                // kHz that is 35 ms, or 1680 samples.
                float dly = pre[prePos[ch]];
                pre[prePos[ch]] = in;
                int pl = ch == 0 ? preLen0 : preLen1;
                prePos[ch] = prePos[ch] + 1 >= pl ? 0 : prePos[ch] + 1;
                float x = dly;

                // parallel combs with damped feedback
                float sum = 0f;
                for (int c = 0; c < 8; c++) {
                    float[] buf2 = combBuf[ch][c];
                    int p = combPos[ch][c];
                    float y = buf2[p];
                    combLp[ch][c] = y * (1f - dmp) + combLp[ch][c] * dmp;
                    // Each comb takes the input scaled by 0.015. Feedback is at most 0.94 and the
                    // lowpass weights sum to 1, so every comb decays.
                    buf2[p] = x * 0.015f + combLp[ch][c] * fb;
                    combPos[ch][c] = p + 1 >= buf2.length ? 0 : p + 1;
                    sum += y;
                }

                // series allpasses (diffusion ~= the "hall" quality)
                float t = sum;
                for (int a = 0; a < 4; a++) {
                    float[] buf2 = apBuf[ch][a];
                    int p = apPos[ch][a];
                    float y = buf2[p];
                    float out = -t + y;
                    buf2[p] = t + y * 0.5f;
                    apPos[ch][a] = p + 1 >= buf2.length ? 0 : p + 1;
                    t = out;
                }

                // The result can exceed ±1, so the caller has to clamp it.
                buf[idx] = in * dry + t * wet * 2f;
            }
        }
    }
}
