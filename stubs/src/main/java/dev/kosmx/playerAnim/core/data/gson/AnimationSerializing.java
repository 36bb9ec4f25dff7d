// Stand-in for the player animation library's AnimationSerializing: reads the animation names out of an animation JSON.
package dev.kosmx.playerAnim.core.data.gson;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.kosmx.playerAnim.core.data.KeyframeAnimation;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

public final class AnimationSerializing {
    /**
     * An emote file gives one animation named by its top-level "name"; a GeckoLib-style file gives one
     * per key of its "animations" object. Malformed JSON throws.
     */
    public static List<KeyframeAnimation> deserializeAnimation(Reader reader) {
        JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
        List<KeyframeAnimation> result = new ArrayList<>();
        JsonElement animations = root.get("animations");
        if (animations != null && animations.isJsonObject()) {
            for (String name : animations.getAsJsonObject().keySet()) {
                result.add(new KeyframeAnimation(name));
            }
        } else if (root.has("name")) {
            result.add(new KeyframeAnimation(root.get("name").getAsString()));
        }
        return result;
    }
}
