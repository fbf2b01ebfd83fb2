/*
 * Runs network checks on one singleton background thread, driven by commands that CommandSender
 * puts on a MessageQueue. Each loop pass handles at most one queued command. While a check is
 * active, each pass then polls the current step once and advances, stops or stays. Steps are
 * indexed 0 and 1, and currentStep equals NO_STEP whenever no check runs. Check state changes only
 * inside the run loop; other threads reach it only by enqueuing commands.
 */
package com.dalvolin.husubao.netcheck;

import com.dalvolin.husubao.thread.MessageQueue;

public class NetworkCheckThread extends Thread {

    private static final int ACTION_START = 1;
    private static final int ACTION_STOP = 2;
    private static final int NO_STEP = -1;

    /**
     * Created eagerly, but the thread does not start until startup().
     */
    private static final NetworkCheckThread INSTANCE = new NetworkCheckThread();

    private boolean running = false;
    private final MessageQueue messageQueue = new MessageQueue();
    private int currentStep;
    private boolean reportProgress;
    private NetCheckListener listener;
    private NetworkTypeStep networkStateStep;
    private InternetCheckStep internetStep;

    private final CommandSender eventSender;

    private NetworkCheckThread() {
        super("network check thread");
        this.reportProgress = false;
        this.currentStep = NO_STEP;
        this.listener = null;
        this.networkStateStep = new NetworkTypeStep();
        this.internetStep = new InternetCheckStep();
        this.eventSender = new CommandSender(this.messageQueue);
    }

    /**
     * Starts the thread only once and queues a progress-reporting check that logs through
     * LogNetCheckListener; later calls do nothing while running is true.
     */
    public static void startup() {
        if (!INSTANCE.running) {
            INSTANCE.running = true;
            INSTANCE.start();
            INSTANCE.eventSender.start(new NetCheckListener.LogNetCheckListener(), true);
        }
    }

    public static CommandSender getEventSender() {
        return INSTANCE.eventSender;
    }

    @Override
    public void run() {
        while (running) {
            processCommand();
            // When idle the loop polls every 200 ms. An active check is stepped every 50 ms, so a
            // step that returns STATUS_NONE is asked again about 50 ms later.
            int sleepTime = 200;
            if (isChecking()) {
                sleepTime = 50;
                advanceStep();
            }
            try {
                sleep(sleepTime);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void processCommand() {
        MessageQueue.Message2 message = this.messageQueue.dequeue();
        if (message == null) {
            return;
        }
        switch (message.what) {
            case ACTION_START:
                handleStart((CheckCommand) message.payload);
                break;
            case ACTION_STOP:
                stopChecks();
                break;
            default:
                break;
        }
    }

    private boolean isChecking() {
        return this.currentStep != NO_STEP;
    }

    /**
     * getStepCount and getStep must agree: getStep returns null for any other index, so a new step
     * needs both a higher count and a new case.
     */
    private int getStepCount() {
        return 2;
    }

    private NetCheckStep getStep(int index) {
        NetCheckStep result = null;
        switch (index) {
            case 0:
                result = this.networkStateStep;
                break;
            case 1:
                result = internetStep;
                break;
            default:
                break;
        }
        return result;
    }

    private void dispatchEvent(int stepId, boolean success, String desc) {
        this.listener.onEvent(new NetCheckEvent(stepId, success, desc));
    }

    /**
     * A start that arrives during a run is dropped unless it turns progress reporting off for a
     * run that had it on. For example, a running reportProgress=true check and a false command
     * cause a stop and a restart. The combinations true then true, false then true and false then
     * false are ignored.
     */
    private void handleStart(CheckCommand command) {
        if (isChecking()) {
            if (command.reportProgress || !this.reportProgress) {
                return;
            }
            stopChecks();
        }
        this.reportProgress = command.reportProgress;
        this.listener = command.listener;
        this.currentStep = 0;
        // Every step is reset, given the new listener and begun here at once, though the loop then
        // polls only the step at currentStep.
        for (int i = 0; i < getStepCount(); i++) {
            NetCheckStep step = getStep(i);
            step.reset();
            step.setListener(command.listener);
            step.begin();
        }
        dispatchEvent(NetCheckEvent.TYPE_UNKNOWN, true, "开始网络检查");
    }

    /**
     * Stops every step, not only the current one, because all of them were begun together.
     */
    private void stopChecks() {
        for (int i = 0; i < getStepCount(); i++) {
            getStep(i).stop();
        }
        this.currentStep = NO_STEP;
        // Reports through the listener of an earlier start; a stop before any start reports nothing.
        if (this.listener != null) {
            dispatchEvent(NetCheckEvent.TYPE_RESULT, true, "终止网络检查");
        }
    }

    /**
     * Example: step 0 returns STATUS_CONTINUE, so currentStep becomes 1; step 1 returns
     * STATUS_CONTINUE, so 2 reaches getStepCount and the run finishes. STATUS_STOP sets NO_STEP
     * (-1), which fails the >= test, so no completion event follows.
     */
    private void advanceStep() {
        switch (getStep(this.currentStep).getNextAction()) {
            case NetCheckStep.STATUS_CONTINUE:
                this.currentStep++;
                break;
            case NetCheckStep.STATUS_STOP:
                stopChecks();
                break;
            default:
                break;
        }
        if (this.currentStep >= getStepCount()) {
            // stopChecks sends its termination event first, so a finished run reports TYPE_RESULT
            // and then TYPE_PROGRESS.
            stopChecks();
            dispatchEvent(NetCheckEvent.TYPE_PROGRESS, true, "完成网络检查");
        }
    }


    /**
     * Used from other threads; it only enqueues, so a command takes effect on a later loop pass.
     */
    public static class CommandSender {

        private final MessageQueue queue;

        public CommandSender(MessageQueue queue) {
            this.queue = queue;
        }

        public void start(NetCheckListener listener, boolean reportProgress) {
            CheckCommand command = new CheckCommand();
            command.listener = listener;
            command.reportProgress = reportProgress;
            this.queue.enqueue(ACTION_START, command);
        }

        public void stop() {
            this.queue.enqueue(ACTION_STOP, null);
        }
    }

    static class CheckCommand {
        public NetCheckListener listener;
        public boolean reportProgress;
    }
}
