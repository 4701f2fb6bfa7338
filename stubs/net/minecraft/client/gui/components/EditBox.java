// Stand-in for Minecraft 1.21.1: EditBox, a one-line text field with cursor, filter, length limit and responder.
package net.minecraft.client.gui.components;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    /**
     * Nothing in this stub sets bordered, canLoseFocus or isEditable, so they keep these values,
     * whereas Minecraft's EditBox has setBordered, setCanLoseFocus and setEditable.
     */
    private boolean bordered = true;
    private boolean canLoseFocus = true;
    private boolean isEditable = true;
    private int displayPos;
    private int cursorPos;
    private int highlightPos;
    private int textColor = 0xE0E0E0;
    private int textColorUneditable = 0x707070;
    private Component hint;
    private Consumer<String> responder;
    private Predicate<String> filter = Objects::nonNull;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setFilter(Predicate<String> filter) {
        this.filter = filter;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public Component getHint() {
        return hint;
    }

    public void setValue(String text) {
        if (filter.test(text)) {
            value = text.length() > maxLength ? text.substring(0, maxLength) : text;
            moveCursorToEnd(false);
            setHighlightPos(cursorPos);
            onValueChange(text);
        }
    }

    public String getValue() {
        return value;
    }

    public void setMaxLength(int length) {
        maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            onValueChange(value);
        }
    }

    private void onValueChange(String text) {
        if (responder != null) {
            responder.accept(text);
        }
    }

    /** Replaces the selection (or inserts at the cursor) with the text, within maxLength and the filter. */
    public void insertText(String text) {
        int start = Math.min(cursorPos, highlightPos);
        int end = Math.max(cursorPos, highlightPos);
        int room = maxLength - value.length() + (end - start);
        String s = filterText(text);
        if (room < s.length()) {
            s = s.substring(0, Math.max(0, room));
        }
        String next = new StringBuilder(value).replace(start, end, s).toString();
        if (filter.test(next)) {
            value = next;
            setCursorPosition(start + s.length());
            setHighlightPos(cursorPos);
            onValueChange(value);
        }
    }

    private static String filterText(String text) {
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c != '\u00a7' && c >= ' ' && c != 127) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Deletes num characters (negative: before the cursor), or whole words with Ctrl held. */
    public void deleteText(int num) {
        if (Screen.hasControlDown()) {
            deleteWords(num);
        } else {
            deleteChars(num);
        }
    }

    public void deleteWords(int num) {
        if (!value.isEmpty()) {
            if (highlightPos != cursorPos) {
                insertText("");
            } else {
                deleteCharsToPos(getWordPosition(num));
            }
        }
    }

    public void deleteChars(int num) {
        // In this stub a step counts UTF-16 chars, so it can split a surrogate pair, whereas
        // Minecraft's EditBox steps by code points.
        deleteCharsToPos(Math.max(0, Math.min(value.length(), cursorPos + num)));
    }

    public void deleteCharsToPos(int pos) {
        if (value.isEmpty()) {
            return;
        }
        if (highlightPos != cursorPos) {
            insertText("");
            return;
        }
        int start = Math.min(pos, cursorPos);
        int end = Math.max(pos, cursorPos);
        if (start != end) {
            String next = new StringBuilder(value).delete(start, end).toString();
            if (filter.test(next)) {
                value = next;
                moveCursorTo(start, false);
                onValueChange(value);
            }
        }
    }

    public int getWordPosition(int numWords) {
        int pos = cursorPos;
        boolean back = numWords < 0;
        for (int i = 0; i < Math.abs(numWords); i++) {
            if (!back) {
                int space = value.indexOf(' ', pos);
                pos = space == -1 ? value.length() : space;
                while (pos < value.length() && value.charAt(pos) == ' ') {
                    pos++;
                }
            } else {
                while (pos > 0 && value.charAt(pos - 1) == ' ') {
                    pos--;
                }
                while (pos > 0 && value.charAt(pos - 1) != ' ') {
                    pos--;
                }
            }
        }
        return pos;
    }

    public void moveCursor(int delta, boolean select) {
        // Here the cursor moves by char units, whereas Minecraft's moveCursor offsets by code
        // points.
        moveCursorTo(cursorPos + delta, select);
    }

    public void moveCursorTo(int pos, boolean select) {
        setCursorPosition(pos);
        if (!select) {
            setHighlightPos(cursorPos);
        }
    }

    public void setCursorPosition(int pos) {
        cursorPos = Math.max(0, Math.min(value.length(), pos));
        scrollTo(cursorPos);
    }

    public void moveCursorToStart(boolean select) {
        moveCursorTo(0, select);
    }

    public void moveCursorToEnd(boolean select) {
        moveCursorTo(value.length(), select);
    }

    public void setHighlightPos(int pos) {
        highlightPos = Math.max(0, Math.min(value.length(), pos));
        scrollTo(highlightPos);
    }

    private void scrollTo(int pos) {
        displayPos = Math.min(displayPos, value.length());
        int w = getInnerWidth();
        int shownEnd = font.plainSubstrByWidth(value.substring(displayPos), w).length() + displayPos;
        if (pos > shownEnd) {
            displayPos += pos - shownEnd;
        } else if (pos < displayPos) {
            displayPos = pos;
        }
        displayPos = Math.max(0, Math.min(displayPos, value.length()));
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) {
            return false;
        }
        boolean shift = Screen.hasShiftDown();
        // Ctrl+A is the only shortcut in this stub, while Minecraft's EditBox also copies, cuts
        // and pastes through the clipboard with Ctrl+C, Ctrl+X and Ctrl+V.
        if (Screen.hasControlDown() && keyCode == 65) {
            moveCursorToEnd(false);
            setHighlightPos(0);
            return true;
        }
        switch (keyCode) {
            case 259 -> {
                if (isEditable) {
                    deleteText(-1);
                }
                return true;
            }
            case 261 -> {
                if (isEditable) {
                    deleteText(1);
                }
                return true;
            }
            case 262 -> {
                if (Screen.hasControlDown()) {
                    moveCursorTo(getWordPosition(1), shift);
                } else {
                    moveCursor(1, shift);
                }
                return true;
            }
            case 263 -> {
                if (Screen.hasControlDown()) {
                    moveCursorTo(getWordPosition(-1), shift);
                } else {
                    moveCursor(-1, shift);
                }
                return true;
            }
            case 268 -> {
                moveCursorToStart(shift);
                return true;
            }
            case 269 -> {
                moveCursorToEnd(shift);
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    public boolean canConsumeInput() {
        return visible && isFocused() && isEditable;
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!canConsumeInput()) {
            return false;
        }
        if (codePoint != '\u00a7' && codePoint >= ' ' && codePoint != 127) {
            if (isEditable) {
                insertText(Character.toString(codePoint));
            }
            return true;
        }
        return false;
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        int i = (int) Math.floor(mouseX) - getX() - (bordered ? 4 : 0);
        String shown = font.plainSubstrByWidth(value.substring(displayPos), getInnerWidth());
        moveCursorTo(font.plainSubstrByWidth(shown, i).length() + displayPos, Screen.hasShiftDown());
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (bordered) {
            graphics.fill(getX() - 1, getY() - 1, getX() + width + 1, getY() + height + 1,
                    isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
            graphics.fill(getX(), getY(), getX() + width, getY() + height, 0xFF000000);
        }
        int x = bordered ? getX() + 4 : getX();
        int y = bordered ? getY() + (height - 8) / 2 : getY();
        String shown = font.plainSubstrByWidth(value.substring(displayPos), getInnerWidth());
        if (!shown.isEmpty()) {
            graphics.drawString(font, shown, x, y, isEditable ? textColor : textColorUneditable, true);
        } else if (hint != null && !isFocused()) {
            graphics.drawString(font, hint, x, y, textColor, true);
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        output.add(NarrationElementOutput.NarratedElementType.TITLE, getMessage());
    }

    @Override
    public void setFocused(boolean focused) {
        if (canLoseFocus || focused) {
            super.setFocused(focused);
        }
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public int getInnerWidth() {
        return bordered ? width - 8 : width;
    }

    @Override
    public String toString() {
        return "EditBox[" + getX() + "," + getY() + " " + width + "x" + height + " '" + value + "'"
                + (isFocused() ? " focused cursor=" + cursorPos : "") + (isEditable ? "" : " readonly")
                + (visible ? "" : " hidden") + "]";
    }
}
