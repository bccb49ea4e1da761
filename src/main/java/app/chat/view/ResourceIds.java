/*
 * Copies two generated view ids into static fields when the class first loads.
 */
package app.chat.view;

import com.aldaza.javavncsrv.R;

public final class ResourceIds {
    public static final int boxViewId;
    public static final int chatInputId;

    static {
        boxViewId = R.id.box_view;
        chatInputId = R.id.chat_input;
    }
}
