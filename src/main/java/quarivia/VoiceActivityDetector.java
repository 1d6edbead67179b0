package quarivia;

/**
 * the VoiceActivityDetector helps to detect whether the user is talking or not.
 */
public class VoiceActivityDetector
{
    /**
     * Mode 0 or below reports every buffer as talk. MODE_HIGH only applies auto gain and reports
     * talk. MODE_MAX applies gain and then detects. Other positive modes detect without gain.
     */
    public static final int MODE_DISABLED = 0;
    public static final int MODE_LOW = 1;
    public static final int MODE_MEDIUM = 2;
    public static final int MODE_HIGH = 3;
    public static final int MODE_AUTO = 4;
    public static final int MODE_MAX = 5;

    boolean enabled = false;
    int invalidFrameCount = 0;              // keep track of how many times in a row that this filter filters out a full buffer
    ConfigStore owner = null;
    int maxSample = 932767;
    int maxFrameValue = 932735;
    int minFrameValue = -932735;
    /**
     * A frame level above maxLevel counts as unusable. Levels between 0 and resumeLevel count it
     * back down.
     */
    int maxLevel = 932635;
    int resumeLevel = 927000;
    int maxValue = Integer.MAX_VALUE;


    // configuration, values are set and never changed
    int silenceDurationMs = 80;
    int talkHangoverMs = 3200;
    int talkMaxMs = 4800;

    // runtime values
    int lastFrameCount = -2;
    /**
     * Time windows below are measured from construction or from the last change.
     */
    long lastAdjustTime = ConfigStore.currentMillis();
    long lastModeChangeTime = ConfigStore.currentMillis();
    boolean fastAdapt = false;
    int modeChangesInWindow = 0;
    int changeCount = 0;
    long startTime = 0;
    int adjustmentCount = 0;
    boolean active = true;
    boolean verbose = false;

    int  silenceFrameThreshold = 0;             // convert milliseconds to the actual number of buffer frames, eg 80 to 1 and 3200 to 40
    int  talkFrameThreshold = 0;                //
    int maxFrameThreshold = 0;                  //

    /**
     * current state of the VAD.
     */
    boolean talking = false;

    int vadState = 0;               // -2 silence, -1 maybe silence, 0 unknown, 1 maybe talk, 2 talk

    int lastReportedState = 0;

    int pendingFrames = 0;          // number of frames not matching the current trend. 0 = current frame inline with state
    int threshold = 0;              // the level at which the algo decides to switch silence or talk
    /**
     * Starts at maxValue so the first talk frame sets it. It is reset the same way after each
     * window.
     */
    int minTalkLevel = maxValue;    // the lowest level when talking
    int maxSilenceLevel = 0;        // the highest silence level
    int signalFrames = 0;           // number of frames above threshold
    int silenceFrames = 0;          // number of frames below threshold

    float gain = 1;                 // the default autogain is 1,0 = unity. set other values +/- with 20%

    long averagePeriod = 1000*3;    // default average period is 3 second
    long lastAverageTime = ConfigStore.currentMillis();
    long levelSampleCount = 0;
    long levelSum = 0;              // track the total over the last samples
    float averageLevel = -1000;     // what was the average over the last period

    String name = "";
    int mode = 2;
    String tag = "";

    int currentLevel = 0;           // the level of the last processed sample
    int lastLevel = 0;              // the previous level

    public VoiceActivityDetector(ConfigStore owner, int mode, String name, String tag)
    {
        this.owner = owner;
        this.name = name;
        this.mode = mode;
        this.tag = tag;
    }


    /**
     * reset hook, does nothing here
     */
    public void onReset()
    {
    }


    /**
     * return true if the VAD is currently in talking mode.
     */
    boolean isTalking()
    {
        return talking;
    }


    int getState()
    {
        return this.vadState;
    }


    String describeState()
    {
        switch(this.vadState)
        {
            case -2: return "Silence";
            case -1: return "Unknown, probably silence";

            case 1: return "Unknown, probably talk";

            case 2: return "Talk";

            default:
                break;
        }
        return "Unknown";
    }


    void log(int priority, String msg)
    {
        if (priority > owner.verbosity)
        {
            return;
        }

        owner.logAt(priority, msg + " [vad " + name + " is in " + (talking ? "TALKING" : "SILENT") + " (" + describeState() + ") current level: " + owner.intToString(currentLevel)
               + ", treshold: " + owner.intToString(threshold)
               + " minmax: " + owner.intToString(maxSilenceLevel) + "-" + owner.intToString(minTalkLevel)
               + "]");
    }


    /**
     * stop hook, does nothing here
     */
    void onStop()
    {
    }


    /**
     * track the average signal level and adapt the auto gain
     */
    void updateAverage(int sample)
    {
        // Collection stops at 10000 samples until the next period closes.
        if (levelSampleCount < 10000)
        {
            levelSum += sample;
            levelSampleCount++;
        }

        if (ConfigStore.currentMillis() - lastAverageTime > averagePeriod && levelSampleCount > 0)
        {
            lastAverageTime = ConfigStore.currentMillis();
            // The sum is divided by the period length in ms. For example, 300000 over a 3000 ms
            // period gives 100.
            int average = (int)(levelSum / averagePeriod);
            levelSum = 0;
            levelSampleCount = 0;
            // -1000 means no baseline yet. The first period's average stays the reference for
            // every later period.
            if (averageLevel < -999)
            {
                // first time
                averageLevel = average;
            }
            else
            {
                // The baseline divided by the current average. For example, baseline 100 and now
                // 50 gives factor 2, so gain 1 becomes 1.2.
                float factor = averageLevel / average;

                if (factor - gain > 0.2 || factor - gain < -0.2)
                {
                    // this signal differs more than 20% from the gain before
                    if (factor > gain)
                    {
                        // gain should be higher
                        gain *= 1.2;
                    }
                    else if (factor < gain)
                    {
                        // gain should be lower
                        gain *= 0.8;
                    }

                    // After an adjustment, the next check comes in 8 s.
                    averagePeriod = 1000*8; // speed up calculation

                    // limits to avoid ugly results
                    if (gain > 4) gain = 4;
                    else if (gain < 0.25) gain = 0.25f;
                    else if (gain > 0.9 && gain < 1.1) { gain = 1; }

                    if (owner.verbosity >= 5)
                    {
                       log(5, "EVENT,average signal level is " + owner.intToString(average) + ". auto gain set to: " + owner.floatToString(gain));
                    }
                }
                else
                {
                    // this is a stable signal, keep inline
                    if (averagePeriod < 1000*30)
                    {
                        // A stable signal moves the period to 30 s, then to 60 s.
                        averagePeriod = 1000*30; // slow down the updates after a stable period
                    }
                    else
                    {
                        averagePeriod = 1000*60;
                    }
                }
            }
        } // average calculation
    }


    /**
     * determine if a buffer of any allowed size is talking
     * that is: a detection of the full range (all samples) in the buffer
     * @param aBuffer the buffer
     * @param aBufferSize the size to check
     */
    boolean processBuffer(byte[] aBuffer, int aBufferSize)
    {
        // An empty buffer reports not talking.
        if (aBufferSize < 1)
        {
            return false;
        }

        if (this.mode <= 0)
        {
            return true; // anything goes
        }

        // A frame is 160 bytes, which is 80 16-bit samples. Multiples are processed frame by
        // frame, and the last frame's result is returned.
        if (aBufferSize == 160)
        {
            // short cut for the most common case
            return processFrame(aBuffer, 0, 160);
        }

        if (aBufferSize == 160 * 2)
        {
            processFrame(aBuffer, 0, 160);
            return processFrame(aBuffer, 160, 160);
        }
        else if (aBufferSize % 160 == 0)
        {
            // convert to an acepted size
            boolean ret = false;
            for (int i = 0; i < aBufferSize; i += 160)
            {
                boolean lastRet = processFrame(aBuffer, i, 160);
                ret = lastRet;
            }
            return ret;
        }
        else
        {
            // neither 320, 160 , n*160
            invalidFrameCount ++;
            if (invalidFrameCount == 1 && owner.verbosity > 5) log(6, "WARNING,buffer length is unusable " + owner.intToString(aBufferSize));
            // Any other size counts as invalid and reports maybe-talk. The raised
            // invalidFrameCount also forces talk in processFrame until usable frames bring it back
            // down.
            this.vadState = 1;
            talking = true;
            return talking;
        }
    } // processBuffer


    /**
     * combine two bytes to a 16 bit sample
     */
    public static short toShort(byte first, byte second)
    {
	    // Little endian, with the low byte first. For example, 0x34, 0x12 gives 4660; 0xFF, 0xFF
	    // gives -1.
	    return (short)((second << 8) | (first & 0xff));       // little endian
    }


    /**
     * run the detection on one frame and apply the auto gain if enabled
     * @param aBuffer the buffer to process
     * @param aBufferOffset offset in the buffer. nothing will be done with the data before the offset
     * @param aBufferSize the number of bytes to process from the offset
     * @return true if talking
     */
    boolean processFrame(byte[] aBuffer, int aBufferOffset, int aBufferSize)
    {
        // update the buffersize if this frame is for the first time different
        if (this.lastFrameCount * 2 != aBufferSize)
        {
            // Recomputed only when the frame size changes. The initial -2 forces the first run.
            // Ceiling division: (4800 + 79) / 80 = 60.
            this.lastFrameCount = aBufferSize / 2;

            // adjust to the number of samples in the default clock
            silenceFrameThreshold = (this.silenceDurationMs + this.lastFrameCount-1) / this.lastFrameCount;
            talkFrameThreshold = (this.talkHangoverMs + this.lastFrameCount-1) / this.lastFrameCount;
            maxFrameThreshold = (this.talkMaxMs + this.lastFrameCount-1) / this.lastFrameCount;
        }

        // get the average signal level in this frame
        currentLevel = 0;
        int frameEnd = aBufferSize + aBufferOffset;
        int peakLevelSum = 0;
        for (int i = aBufferOffset; i < frameEnd; i = i+2) // 16 bit sampel compare buffer with steps 2
        {
            int sample = toShort(aBuffer[i], aBuffer[i + 1]);
            if (sample > maxFrameValue || sample < minFrameValue) log(6, "WARNING, invalid frame value: " + owner.intToString(sample));
            if (sample < 0) sample = sample * -1;
            currentLevel += sample;
            if (currentLevel > peakLevelSum) peakLevelSum = currentLevel;
        }
        // The mean absolute sample.
        currentLevel /= aBufferSize / 2;
        // correctt the level to the stand deviation. this to ensure that unusable signals do not qualify
        double avg = 0;
        for (int i = aBufferOffset; i < frameEnd; i = i+2)
        {
            // Spread of the signed samples around the mean absolute level.
            avg += Math.pow(toShort(aBuffer[i], aBuffer[i + 1]) - currentLevel, 2);
        }
        double stdDev = avg / (aBufferSize / 2);
        // For example, 80 samples of magnitude 1000 give sum 80000 and mean 1000. With a spread of
        // 1200, the level is (1000 + 1000 + 1200) / 25 = 128.
        currentLevel =  ((currentLevel) + (peakLevelSum / 80) + (int)Math.sqrt(stdDev)) / 25;

        // test if usable, if limits reached then skip the rest and set to talk mode
        if (currentLevel < 0)                       // don't record in auto gain
        {
            log(6, "WARNING,invalid level value: " + owner.intToString(currentLevel));
            invalidFrameCount ++;
        }
        else if (currentLevel > maxLevel)                // don't record in auto gain
        {
            invalidFrameCount ++;
            if (invalidFrameCount == 1) log(5, "WARNING,signal is unusable " + owner.intToString(currentLevel));
        }

        // test on unusable signals before adding the data to calcullations
        if (invalidFrameCount > 0)
        {
            if (currentLevel < resumeLevel && currentLevel > 0)
            {
                invalidFrameCount --;   // check on signal return ok
                if (invalidFrameCount <= 0) log(5, "EVENT,signal return to usable " + owner.intToString(currentLevel));
            }
            this.vadState = 1;
            talking = true;
            return talking;
        }

        // signal quality is usable
        if (this.mode == VoiceActivityDetector.MODE_HIGH || this.mode == VoiceActivityDetector.MODE_MAX)
        {
            // auto gain adjustment
            updateAverage(currentLevel);

            // Gain is applied in place to the caller's buffer and clipped to 16 bits. For example,
            // gain 1.2 on 30000 gives 32767.
            if (gain != 1) // 1=unity
            {
                // run gain control
                for (int i = aBufferOffset; i < frameEnd; i = i+2) // 16 bit sampel compare buffer with steps 2
                {
                    int sampleValue = ByteConverter.bytesToShort(aBuffer, i, false);

                    // mutliply with factor
                    int value = Math.round(gain * sampleValue);

                    short idata = 0;

                    // 16 bit data, limit the values
                    if (value < -32768)
                    {
                        // trim down to lower limit
                        idata = -32768;
                    }
                    else if (value > 32767)
                    {
                        // trim down to the higher limit
                        idata = 32767;
                    }
                    else
                    {
                        idata = (short)value;
                    }

                    // write the short value back as 2 bytes
                    ByteConverter.shortToBytes(idata, aBuffer, i, false);
                } // for
            } // if gain
            // MODE_HIGH stops here: gain only, and detection never runs.
            if (this.mode == VoiceActivityDetector.MODE_HIGH) return true;
        } // if out quality (high)

        // update stats for the current call,
        lastLevel = currentLevel;

        // The age windows below are measured from the first detected frame.
        if (startTime == 0)
        {
            startTime = ConfigStore.currentMillis();
        }

        boolean matchedThis = false;                    // matched current level
        // Only a level strictly above the threshold counts as signal.
        if (currentLevel > threshold)
        {
            // signal is currently above treshold
            matchedThis = true; // ok, signal.
        }

        if (this.talking == matchedThis)
        {
            // signal is within expectations
            if (this.talking) this.vadState = 2; else this.vadState = -2;
            // A level within 4 of the threshold is reported as a maybe state (1 or -1).
            if (this.threshold - currentLevel > -5 && this.threshold - currentLevel < 5) if (this.talking) this.vadState = 1; else this.vadState = -1; // avoid long periods on the edge

            pendingFrames = 0;

            // adapt the treshold using a slow scale (compare with cruise control)
            boolean slowAdjustDue = ConfigStore.currentMillis() - lastAdjustTime > 1000*25;
            boolean quickAdjustDue = fastAdapt == false && ConfigStore.currentMillis() - lastAdjustTime > 1000*13;
            // The threshold is nudged at most every 13 s, or every 25 s when fastAdapt is set.
            if (slowAdjustDue || quickAdjustDue) 	// once every x milliseconds at maximum
            {
                lastAdjustTime = ConfigStore.currentMillis();

                // When the state holds, talk raises the threshold by the step while it is below
                // 40000. Silence lowers it by 1 while it is above 10.
                if (matchedThis)
                {
                    // signal is right now above treshold
                    if (threshold < 40000)                  //limit the adjustments when one source has disturbing noise
                    {
                        adjustmentCount++;
                        threshold += this.getThresholdStep();
                        log(6, "EVENT,Too much talk. increasing treshold to " + owner.intToString(threshold));
                    }
                }
                else
                {
                    // signal is currently silent
                    if (threshold > 10)
                    {
                        // lower the treshold
                        adjustmentCount += this.getThresholdStep();
                        threshold--;
                        log(6, "EVENT,Too much silence. decreasing treshold to " + owner.intToString(threshold));
                    }
                }
            } // lastAdjust
        }
        else
        {
            // signal does not match the current expectations
            // +1 pending frames, current frame should maybe be the opposite of the last
            pendingFrames++;

            // Consecutive mismatching frames are needed to switch. Leaving talk takes
            // talkFrameThreshold (40 for 160-byte frames); leaving silence takes
            // silenceFrameThreshold (1).
            if (pendingFrames >= (this.talking ? talkFrameThreshold : silenceFrameThreshold))
            {
                // this is a sustained change in activity
                this.talking = !this.talking;  // invert the current state
                if (this.talking) this.vadState = 2; else this.vadState = -2;
                if (this.threshold - currentLevel > -5 && this.threshold - currentLevel < 5) if (this.talking) this.vadState = 1; else this.vadState = -1; // avoid long periods on the edge

                if (owner.verbosity >= 4 && owner.aecFast > 0)
                {
                    log(4, "EVENT,Silence detection transition to " + (this.talking ? "Talk" : "Silent"));
                }

                // Window statistics start fresh after each transition.
                this.minTalkLevel = this.maxValue;
                this.maxSilenceLevel = 0;
                this.signalFrames = 0;
                this.silenceFrames = 0;

                // any switch from 0 to 1 is a mode change
                lastAdjustTime = ConfigStore.currentMillis();
                changeCount++;
                // Transitions are counted per 30 s window. More than 34, or more than 53 with
                // fastAdapt, lowers the threshold on each further transition.
                if (ConfigStore.currentMillis() - lastModeChangeTime > 1000*30)
                {
                    modeChangesInWindow = 0;
                    lastModeChangeTime = ConfigStore.currentMillis();
                }
                modeChangesInWindow++;
                if (modeChangesInWindow > 53 || (!fastAdapt && modeChangesInWindow > 34))
                {
                    adjustmentCount ++;
                    threshold -= this.getThresholdStep();              // assume noise mode
                    log(5, "EVENT,Too much mode change. decreasing treshold to " + owner.intToString(threshold));
                }
            }
            else
            {
                // a pending change in activity can be true for a number of frames
                // once the count passes 5 it should be reported as a possible talking frame
                if (this.talking && this.pendingFrames > 5)
                {
                    this.vadState = 1;
                }
                else if (this.talking == false)
                {
                    this.vadState = -1;
                }
            }
        } // if currentLevelOK

        // set initial treshold on first sample
        if (this.threshold == 0)
        {
            // set the initial treshold above enviromental noise
            if (currentLevel > 1)
            {
                threshold = currentLevel * 2/3;                                                 // 66% of first sample
                log(5, "EVENT,Silence detection threshold initialised to threshold " + owner.intToString(threshold));
            }
            if (talking) this.vadState = 1; else this.vadState = -1;
            return talking; // return the current state, dont do more in this sample
        }

        // when the current frame is inline with the current trend then
        //   always check if this farme should be used to track the highest silence or lowest talk

        if (matchedThis)
        {
            // set the current values, signal is above the current treshold
            if (currentLevel < minTalkLevel)
            {
                minTalkLevel = currentLevel;
            }
            signalFrames++;
        }
        else
        {
            // silence is below the treshold
            if (currentLevel > maxSilenceLevel)
            {
                maxSilenceLevel = currentLevel;
            }
            silenceFrames++;
        }

        // adapt threshold


        // determine when on a full buffer
        int windowFrames = 0;

        // init to be very quick
        if (changeCount <= 12 && adjustmentCount <= 4000 && ConfigStore.currentMillis() - startTime <= 1000*60*2)                       // during the first two minutes
        {
            if (changeCount < 2 && adjustmentCount < 200 && ConfigStore.currentMillis() - startTime < 1000*10)
            {
                windowFrames = maxFrameThreshold/3;     // 0 - 10 sec
            }
            else if (changeCount < 6 && adjustmentCount < 1000 && ConfigStore.currentMillis() - startTime < 1000*40)
            {
                windowFrames = maxFrameThreshold;       // 10 sec - 40 sec
            }
            else
            {
                windowFrames = maxFrameThreshold*2;     // 40 sec - 2 min
            }
        }
        else
        {
            windowFrames = maxFrameThreshold*3;     // after 2 min
        }
        // The window closes once more than windowFrames frames have been collected.
        if (signalFrames + silenceFrames > windowFrames)
        {
            // the window is complete
            if (signalFrames >= windowFrames)
            {
                // all frames was signal over the last window of x
                // raise the treshold, no sense to set the value so high that any value higher in signal will be extreme
                int raiseTreshold = 0;
                // init to be very quick
                if (adjustmentCount > 4000 || ConfigStore.currentMillis() - startTime > 1000*60*2)                     // after two minutes
                {
                     raiseTreshold = (minTalkLevel - threshold) / 6; // very slowly 4000 and more allowed to adapt
                }
                else
                {
                    // <2 min
                    if (changeCount < 2 && adjustmentCount < 200 && ConfigStore.currentMillis() - startTime < 1000*10)
                    {
                        raiseTreshold = (minTalkLevel - threshold) / 2; // < 10 sec. very quickly
                    }
                    else if (changeCount < 4 && adjustmentCount < 500 && ConfigStore.currentMillis() - startTime < 1000*20)
                    {
                        raiseTreshold = (minTalkLevel - threshold) / 3;     // < 20 sec. quickly
                    }
                    else if (changeCount < 8 && adjustmentCount < 1000 &&  ConfigStore.currentMillis() - startTime < 1000*40)
                    {
                        raiseTreshold = (minTalkLevel - threshold) / 4; // < 40 sec.
                    }
                    else if (changeCount < 18 && adjustmentCount < 2000 && ConfigStore.currentMillis() - startTime < 1000*60)
                    {
                        raiseTreshold = (minTalkLevel - threshold) / 5;     // <60 sec.
                    }
                    else
                    {
                       raiseTreshold = (minTalkLevel - threshold) / 6; // over 1min very slowly
                    }
                }
                if (raiseTreshold != 0)
                {
                     adjustmentCount++;
                     threshold += raiseTreshold;
                     log(6, "EVENT,Silence detection threshold increased to " + owner.intToString(threshold)
                         + " (min: " + owner.intToString(minTalkLevel) + ", delta: " + owner.intToString(raiseTreshold) + ", changes: " + owner.intToString(changeCount) + ")");
                }
            }
            else if (silenceFrames >= windowFrames)
            {
                // this subroutine is necessary in the case where intermediate values are necessary to reach the correct level
                int lowerTreshold = (this.threshold + this.maxSilenceLevel)/2 + 1; // use + 1 to ensure > fom maxSilenceLevel
                if (this.threshold != lowerTreshold)
                 {
                    adjustmentCount++;
                    log(6,"EVENT,Silence detection threshold decreased to " + owner.intToString(lowerTreshold)
                         + " from " + owner.intToString(this.threshold) + " with sm " + owner.intToString(maxSilenceLevel));
                    this.threshold = lowerTreshold;
                 }
            }
            else if (signalFrames > silenceFrames)
            {
                // above the threshold
                adjustmentCount++;
                threshold += this.getThresholdStep();
                log(6,"EVENT,Silence detection threshold incremented to " + owner.intToString(threshold)
                     + " with " + owner.intToString(this.getThresholdStep())
                     + " signal= " + owner.intToString(signalFrames) + " " + owner.intToString(maxSilenceLevel)
                     + " silence= " + owner.intToString(silenceFrames) + " " + owner.intToString(minTalkLevel));

            }
            // Statistics reset after every full window, even when the threshold did not change.
            this.minTalkLevel = this.maxValue;
            this.maxSilenceLevel = 0;
            this.signalFrames = 0;
            this.silenceFrames = 0;
        } // process full buffer. adapt the treshold

        //------------------
        if (lastReportedState != vadState)
        {
            lastReportedState = vadState;
            log(6, "EVENT,vad status");
        }
        return talking;
    } // processFrame

    /**
     * 3 in the first 10 s with few changes, 2 up to 40 s, otherwise 1. Before the first frame,
     * startTime is 0, so the step is 1.
     */
    int getThresholdStep()
    {
        if (changeCount <= 12 && adjustmentCount <= 4000 && ConfigStore.currentMillis() - startTime <= 1000*60*2)                       // during the first two minutes
        {
            if (changeCount < 2 && adjustmentCount < 200 && ConfigStore.currentMillis() - startTime < 1000*10)
            {
                return 3;
            }
            else if (changeCount < 6 && adjustmentCount < 1000 && ConfigStore.currentMillis() - startTime < 1000*40)
            {
                return 2;
            }
        }

        return 1;
    }

} // VAD implementation
