final class RepaintTask implements Runnable {

    private final CardGameCanvas owner;

    RepaintTask(final CardGameCanvas owner) {
        this.owner = owner;
    }

    // Repeats the owner's action every 1.5 s while it is visible; failures are ignored.
    @Override
    public final void run() {
        while (CardGameCanvas.isVisible(owner)) {
            // An interrupt during sleep is swallowed too, so only the owner becoming invisible
            // ends this loop.
            try {
                CardGameCanvas.requestAccept(owner);
                System.gc();
                Thread.sleep(1500);
            } catch (final Exception e) {
            }
        }
    }
}
