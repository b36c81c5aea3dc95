/*
 * Tracks, for the whole process, whether a capture session is starting or running, using two
 * static volatile flags. Changes happen in synchronized methods, and markStarting does nothing
 * while running. Readers see the latest flags without taking the lock.
 */
package online.ellabex.label.companion;

/**
 * 投屏启动门闩。
 *
 * 记录是否已有投屏在启动或运行，状态切换在同步方法中完成。
 */
final class CaptureSessionGate {
    private static volatile boolean starting;
    private static volatile boolean running;

    private CaptureSessionGate() {}

    static synchronized void markStarting() {
        if (!running) starting = true;
    }

    static synchronized void markRunning() {
        starting = false;
        running = true;
    }

    static synchronized void markStopped() {
        starting = false;
        running = false;
    }

    static boolean isStarting() {
        return starting;
    }

    static boolean isRunning() {
        return running;
    }

    static boolean isActiveOrStarting() {
        return running || starting;
    }
}
