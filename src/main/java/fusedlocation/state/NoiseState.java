/*
 * Classifies a noise level, given as an integer in hundredths, into NOISE or NOISE_OFF and
 * collects statistics in noiseSamples for each run of noisy samples, keyed by the run's start
 * time. computeStateDuration enters the new state and returns its time only on a change, otherwise
 * -1.
 */
package fusedlocation.state;

import android.support.v4.media.session.FlpLog;
import app.collections.BoundedSkipListMap;
import app.filter.MappingFunction;
import app.state.StateTracker;
import stats.SessionStats;

public final class NoiseState extends StateTracker {
    public BoundedSkipListMap noiseSamples;
    /**
     * 0 means no noise run is open.
     */
    public long noiseStartTime;

    @Override
    public final void onTick(long time) {
        this.enterState(time, app.state.NoiseState.NOISE_OFF);
    }

    @Override
    public final long computeStateDuration(long time, Integer... values) {
        if (values.length < 1) {
            FlpLog.warn("NoiseState_FLP", "Invalid parameters");
            return -1L;
        } else {
            app.state.NoiseState current = (app.state.NoiseState)this.currentState;
            Integer rawLevel = values[0];
            float level;
            // Null and 0 both give level 0.0, which counts as noise; otherwise the value is read
            // in hundredths, so 37 becomes 0.37.
            if (rawLevel != null && rawLevel.intValue() != 0) {
                level = rawLevel.intValue() / 100.0F;
            } else {
                level = 0.0F;
            }

            boolean isNoise = true;
            app.state.NoiseState next;
            // A level of 0.5 or more is NOISE_OFF and clears noiseStartTime, so the next noisy
            // sample starts a new run and a new statistics entry.
            if (level >= 0.5F) {
                next = app.state.NoiseState.NOISE_OFF;
                this.noiseStartTime = 0L;
            } else {
                next = app.state.NoiseState.NOISE;
            }

            if (next != app.state.NoiseState.NOISE) {
                isNoise = false;
            }

            if (isNoise) {
                // The first noisy sample of a run fixes the start time; later samples in the run
                // reuse it as the map key.
                if (this.noiseStartTime == 0L) {
                    this.noiseStartTime = time;
                }

                if (this.noiseSamples == null) {
                    this.noiseSamples = new BoundedSkipListMap();
                }

                // one statistics entry per noise period, keyed by its start time
                SessionStats stats = (SessionStats)this.noiseSamples.computeIfAbsent(this.noiseStartTime, new MappingFunction(5));
                stats.lastLevel = level;
                stats.sampleCount++;
                double levelValue = level;
                // Each noisy sample is counted in sampleCount and in one 0.1-wide bucket, while
                // lastLevel keeps only the latest level. For example, 0.37 counts in under0_4, and
                // a negative level in under0_1.
                if (levelValue < 0.1) {
                    stats.under0_1++;
                } else if (levelValue < 0.2) {
                    stats.under0_2++;
                } else if (levelValue < 0.3) {
                    stats.under0_3++;
                } else if (levelValue < 0.4) {
                    stats.under0_4++;
                } else if (levelValue < 0.5) {
                    stats.under0_5++;
                }
            }

            if (current != next) {
                this.enterState(time, next);
                return time;
            } else {
                return -1L;
            }
        }
    }
}
