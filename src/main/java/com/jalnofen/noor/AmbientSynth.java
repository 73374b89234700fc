package com.jalnofen.noor;

import java.util.Random;

/**
 * مُركِّبات الأصوات الطبيعية/الروحية — صناعة بحتة بلا أي ملفات صوتية.
 * تُولّد PCM 16-بت قطعةً قطعةً من ضوضاء بيضاء مُرشَّحة ومُعدَّلة بإيقاعات جيبية بطيئة.
 */
public class AmbientSynth {

    /**
     * Sample rate in Hz. Every time constant below counts samples at this rate, so changing it
     * changes the timing of every voice.
     */
    public static final int RATE = 22050;
    // الترتيب يحدّد فهرس كل صوت في gain/cur
    public static final String[] IDS = {"rain","wind","waves","nature","air","white","fire"};

    /**
     * Target levels set by setGain. render moves cur toward these one sample at a time.
     */
    private final float[] gain = new float[IDS.length];
    private final float[] cur  = new float[IDS.length];
    /**
     * A fixed seed makes every instance produce the same noise and event sequence.
     */
    private final Random rnd = new Random(7);
    private double t = 0;
    // حالات مرشّحات حسب الصوت
    private float rLp, rLp2;    // المطر
    private float wLp, wLp2; // الرياح
    private float wvLp, wvHp; // الأمواج
    private float nLp;    // الطبيعة
    private float aLp1, aLp2; // الهواء
    private float fLp, fHp; // النار
    private float pk0, pk1, pk2; // الوردي
    private float drop;   // قطرة
    private float crack;  // فرقعة
    private float crackHp;
    // حالة التغريدة المتقطعة
    private int chirpLeft = 0, chirpTotal = 1, chirpGap = RATE, chirpReps = 0;
    private double chirpPh = 0, chirpF0 = 3000, chirpF1 = 4200;

    /** ضبط مستوى (0..1) لصوت معروف بمعرّفه */
    public synchronized void setGain(String id, float v) {
        // An unknown id matches nothing and is ignored. Levels are clamped to 0..1.
        for (int i = 0; i < IDS.length; i++)
            if (IDS[i].equals(id)) gain[i] = Math.max(0, Math.min(1, v));
    }

    /** هل يوجد أي صوت فعّال؟ (لإيقاف الخيط عند الصمت) */
    public synchronized boolean anyActive() {
        // Uses the same 0.001 threshold as render. A voice whose gain is 0 but which is still
        // fading out keeps this true.
        for (int i = 0; i < IDS.length; i++)
            if (gain[i] > 0.001f || cur[i] > 0.001f) return true;
        return false;
    }

    private float white() { return rnd.nextFloat() * 2f - 1f; }

    /**
     * Three one-pole filters of the same white sample are summed. The final 0.22 scale keeps the
     * sum near the white range.
     */
    private float pink(float w) { // تقريب الضوضاء الوردية
        pk0 = 0.99765f * pk0 + w * 0.0990460f;
        pk1 = 0.96300f * pk1 + w * 0.2965164f;
        pk2 = 0.57000f * pk2 + w * 1.0526913f;
        return (pk0 + pk1 + pk2 + w * 0.1848f) * 0.22f;
    }

    /** ركّب دفعة عيّنات */
    public synchronized void render(short[] out, int n) {
        for (int k = 0; k < n; k++) {
            t += 1.0 / RATE;
            // انزلاق سلس للمستويات (يمنع النقرات)
            for (int i = 0; i < IDS.length; i++) cur[i] += (gain[i] - cur[i]) * 0.0006f;

            float s = 0;
            // One white sample per output sample is shared by every voice.
            float w = white();

            // 1) المطر — هشيس ذو نطاق مُحدَّد + قطرات عشوائية
            if (cur[0] > 0.001f) {
                rLp += (w - rLp) * 0.25f;
                float hiss = (w - rLp) - (rLp2 += ((w - rLp) - rLp2) * 0.06f);
                hiss *= 0.3f;
                // A drop starts with chance 1/900 per sample, about 24.5 per second on average.
                if (rnd.nextInt(900) == 0) drop = 0.6f + rnd.nextFloat() * 0.4f;
                drop *= 0.985f;
                float dr = drop * w * 0.35f;
                s += cur[0] * (hiss + dr) * 1.5f;
            }

            // 2) الرياح — ضوضاء منخفضة مُرشَّحة + هبّات مُعدَّلة
            if (cur[1] > 0.001f) {
                float gust = (float) (Math.sin(t * 2 * Math.PI * 0.11) * 0.5 * Math.sin(t * 2 * Math.PI * 0.037 + 1.0) + 0.5);
                wLp += (0.012f + gust * 0.05f) * (w - wLp);
                wLp2 += (wLp - wLp2) * 0.05f;
                float whoosh = wLp * 2.2f + wLp2 * 3.5f;
                s += cur[1] * whoosh * (0.45f + gust * 0.9f) * 0.55f;
            }

            // 3) الأمواج — شهيق/زفير بطيء بإظهار ضوضاء
            if (cur[2] > 0.001f) {
                // One swell cycle lasts 9 s. The squared raised cosine keeps swell in 0..1.
                double ph = ((t / 9.0) % 1.0) * 2 * Math.PI;
                float swell = (float) Math.pow(0.5 - 0.5 * Math.cos(ph), 2.0);
                wvLp += (w - wvLp) * 0.03f;  // رغاوٍ كتومة
                wvHp += (w - wvHp) * 0.20f;
                float foam = (w - wvHp) * 0.1f * swell * swell;
                s += cur[2] * (wvLp * 6.0f * (0.25f + swell * 0.9f) + foam * 2.0f) * 0.6f;
            }

            // 4) الطبيعة — همهمة مُموَّجة + تغريدات عصفورية (بفواصل طويل بينها)
            if (cur[3] > 0.001f) {
                nLp += (w - nLp) * 0.02f;
                float hum = nLp * 2.0f;
                // مؤقِّت التغريدات؛ كل «وصلة» = عدة تغريدات متقاربة يتلوها صمت طويل، ثم وصلة جديدة
                if (chirpLeft <= 0) {
                    // The chirp timers only run while the nature voice is audible.
                    if (--chirpGap <= 0) {
                        if (chirpReps <= 0) { // بداية وصلة جديدة: حدّد عدد التغريدات ونبرة العصفور الجديد
                            chirpReps = 2 + rnd.nextInt(3); // 2..4 تغريدات
                            chirpF0 = 2400 + rnd.nextInt(1800); chirpF1 = chirpF0 + 600 + rnd.nextInt(1400);
                        }
                        // Each chirp lasts 0.06..0.16 s, which is 1323..3528 samples.
                        chirpTotal = chirpLeft = (int) ((0.06 + rnd.nextFloat() * 0.10) * RATE);
                        // Chirps inside a burst are 0.09 s apart (1984 samples). After the last
                        // chirp there is 1.5..5.5 s of silence.
                        chirpGap = (--chirpReps > 0) ? (int)(0.09 * RATE) : (int) ((1.5 + rnd.nextFloat() * 4.0) * RATE);
                    }
                } else {
                    // p runs from 0 to 1 over one chirp. Pitch glides from chirpF0 to chirpF1, and
                    // the sine envelope peaks at the midpoint.
                    float p = 1f - (float) chirpLeft / chirpTotal;
                    chirpPh += 2 * Math.PI * (chirpF0 + (chirpF1 - chirpF0) * p) / RATE;
                    float env = (float) Math.sin(p * Math.PI);
                    hum += (float) Math.sin(chirpPh) * env * 0.18f;
                    chirpLeft--;
                }
                s += cur[3] * hum;
            }

            // 5) الهواء — تنفّس عميق بطيء
            if (cur[4] > 0.001f) {
                aLp1 += (w - aLp1) * 0.2f;
                aLp2 += (w - aLp2) * 0.02f;
                float pad = (aLp1 - aLp2) * 0.9f;
                float breath = (float) (0.75 + 0.25 * Math.sin(t * 2 * Math.PI * 0.07));
                s += cur[4] * pad * breath;
            }

            // 6) الأبيض — هسهسة خفيفة ذات ملمس
            if (cur[5] > 0.001f) {
                float pk = pink(w);
                s += cur[5] * (pk * 0.6f + 0.12f * w);
            }

            // 7) النار — أساس دافئ + طقطقات وفرقعات تخبو تدريجياً
            if (cur[6] > 0.001f) {
                fLp += (w - fLp) * 0.02f;     // أساس دافئ منخفض
                fHp += (w - fHp) * 0.30f;     // نطاق الطقطقة العالي
                // A big crack comes with chance 1/2200 per sample (about 10 per second). A small
                // crack only raises crack and never lowers a louder one.
                if (rnd.nextInt(2200) == 0) crack = 0.5f + rnd.nextFloat() * 0.5f; // فرقعة كبيرة
                if (rnd.nextInt(300) == 0) crack = Math.max(crack, 0.15f);          // طقطقة صغيرة
                crack *= 0.992f;
                float crkInst = crack * (w - fHp);    // نبضة الفرقعة من المكوّن العالي للضوضاء
                s += cur[6] * (fLp * 2.4f + crkInst * 0.9f);
            }

            // The mix is scaled, then clamped to ±1 before the cast, so the short value never
            // wraps. 30000 stays below 32767.
            s *= 0.55f;
            if (s > 1f) s = 1f; else if (s < -1f) s = -1f;
            out[k] = (short) (s * 30000);
        }
    }
}
