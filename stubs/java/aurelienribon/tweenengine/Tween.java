/*
 * Stand-in for outside code: the old API of the Universal Tween Engine (aurelienribon), which no
 * registry serves. A tween runs for its duration on the wall clock; TweenManager advances it.
 */
package aurelienribon.tweenengine;

public class Tween {

	private final long duration;
	private long start;
	private boolean finished = false;

	public Tween(long durationMillis) {
		this.duration = durationMillis;
	}

	/** Starts the clock; the manager calls it when the tween is added. */
	void start() {
		start = System.currentTimeMillis();
		finished = false;
	}

	/** Advances to the current time; true once the duration has run out. */
	boolean update() {
		long elapsed = System.currentTimeMillis() - start;
		onUpdate(duration <= 0 ? 1f : Math.min(1f, elapsed / (float) duration));
		finished = elapsed >= duration;
		return finished;
	}

	public boolean isFinished() {
		return finished;
	}

	/** Called on every update with the elapsed fraction (0..1); subclasses animate here. */
	protected void onUpdate(float progress) {
	}
}
