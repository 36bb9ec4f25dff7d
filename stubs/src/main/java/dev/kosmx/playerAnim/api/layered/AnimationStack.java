// Stand-in for the player animation library's AnimationStack: keeps the layers of one entity and prints
// "[anim] #<id> <name>" / "[anim-stop] #<id>" (players) or "[mob-anim] #<id> <name>" (mobs) as keyframe layers come and go.
package dev.kosmx.playerAnim.api.layered;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class AnimationStack implements IAnimation {
    private record Layer(int priority, IAnimation animation) {}

    private final List<Layer> layers = new ArrayList<>();
    private final int entityId;
    private final boolean mob;

    /** Stand-in constructor: the stack of entity {@code entityId}; {@code mob} selects the mob output lines. */
    public AnimationStack(int entityId, boolean mob) {
        this.entityId = entityId;
        this.mob = mob;
    }

    public void addAnimLayer(int priority, IAnimation layer) {
        layers.add(new Layer(priority, layer));
        layers.sort(Comparator.comparingInt(Layer::priority));
        if (layer instanceof KeyframeAnimationPlayer player && player.getData() != null) {
            System.out.println((mob ? "[mob-anim] #" : "[anim] #") + entityId + " " + player.getData().getName());
        }
    }

    public boolean removeLayer(IAnimation layer) {
        boolean removed = layers.removeIf(l -> l.animation() == layer);
        // Mob stacks print nothing on removal; the library itself prints nothing.
        if (removed && !mob && layer instanceof KeyframeAnimationPlayer) {
            System.out.println("[anim-stop] #" + entityId);
        }
        return removed;
    }

    /** Stand-in host view: the layers, lowest priority first. */
    public List<IAnimation> layers() {
        return layers.stream().map(Layer::animation).toList();
    }
}
