/*
 * Stand-in for outside code: the old Universal Tween Engine's TweenGroup (no registry serves it).
 * Its tweens run side by side; the group is finished when all of them are.
 */
package aurelienribon.tweenengine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TweenGroup {

	private final List<Tween> tweens;

	public TweenGroup(Tween... tweens) {
		this.tweens = new ArrayList<Tween>(Arrays.asList(tweens));
	}

	void start() {
		for (Tween t : tweens)
			t.start();
	}

	/** Advances the running tweens and drops the finished; true when none is left. */
	boolean update() {
		for (Tween t : new ArrayList<Tween>(tweens))
			if (t.update())
				tweens.remove(t);
		return tweens.isEmpty();
	}

	/** The tweens still running. */
	int getTweenCount() {
		return tweens.size();
	}
}
