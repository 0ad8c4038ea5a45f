/*
 * Stand-in for outside code: the old Universal Tween Engine's TweenManager (no registry serves it).
 * Holds the running tweens and groups; update() advances them and drops the finished ones.
 * Thread-safe: TweenLooper adds from any thread and updates from its own.
 */
package aurelienribon.tweenengine;

import java.util.ArrayList;
import java.util.List;

public class TweenManager {

	private final List<Tween> tweens = new ArrayList<Tween>();
	private final List<TweenGroup> groups = new ArrayList<TweenGroup>();

	/** Starts the tween and manages it until it ends. */
	public synchronized void add(Tween tween) {
		tween.start();
		tweens.add(tween);
	}

	/** Starts the group's tweens and manages them until they end. */
	public synchronized void add(TweenGroup group) {
		group.start();
		groups.add(group);
	}

	public synchronized void update() {
		for (Tween t : new ArrayList<Tween>(tweens))
			if (t.update())
				tweens.remove(t);
		for (TweenGroup g : new ArrayList<TweenGroup>(groups))
			if (g.update())
				groups.remove(g);
	}

	/** The tweens still running, those of the groups included. */
	public synchronized int getTweenCount() {
		int count = tweens.size();
		for (TweenGroup g : groups)
			count += g.getTweenCount();
		return count;
	}
}
