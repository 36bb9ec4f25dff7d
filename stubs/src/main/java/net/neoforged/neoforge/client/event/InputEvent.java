// Stand-in for NeoForge's InputEvent: mouse button and mouse wheel input, posted on the game bus by the host.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class InputEvent extends Event {
    protected InputEvent() {
    }

    public abstract static class MouseButton extends InputEvent {
        private final int button;
        private final int action;

        /**
         * Modifiers are dropped; NeoForge keeps them for getModifiers.
         */
        protected MouseButton(int button, int action, int modifiers) {
            this.button = button;
            this.action = action;
        }

        /** GLFW mouse button, e.g. GLFW_MOUSE_BUTTON_MIDDLE. */
        public int getButton() {
            return button;
        }

        /** GLFW_PRESS or GLFW_RELEASE. */
        public int getAction() {
            return action;
        }

        /** Before the game handles the button; canceling stops the game's own handling. */
        public static class Pre extends MouseButton implements ICancellableEvent {
            public Pre(int button, int action, int modifiers) {
                super(button, action, modifiers);
            }
        }
    }

    /** The mouse wheel turned; canceling keeps the game from scrolling the hotbar. */
    public static class MouseScrollingEvent extends InputEvent implements ICancellableEvent {
        private final double scrollDeltaY;

        /**
         * Unlike NeoForge, the X delta is dropped.
         */
        public MouseScrollingEvent(double scrollDeltaX, double scrollDeltaY) {
            this.scrollDeltaY = scrollDeltaY;
        }

        public double getScrollDeltaY() {
            return scrollDeltaY;
        }
    }
}
