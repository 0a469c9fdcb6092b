/*
 * Holds a byte string that is drawn with a bitmap font sprite inside a fixed-size box, with word
 * wrapping, alignment, scrolling, an optional border and background, and multi-tap text entry. The
 * setters (text id, raw bytes, Java string, integer, fixed-point decimal) and the edit methods
 * replace or change the owned text buffer and then call layout. layout splits the text into lines:
 * it fills breaks and widths, or the single lineWidth when those tables are null, and sets
 * lineCount. paint draws glyph by glyph from whatever layout last stored, while sizeToText instead
 * resizes the box to fit the text, splitting only at '|'. Key events in handleEvent insert, cycle
 * and delete characters, and update counts down the repeat timer that commits the character being
 * cycled.
 */
import javax.microedition.lcdui.Graphics;

/*
 * Wrapped text object.
 */
public final class WrappedText extends GameObject {

    /** 行ごとのブレーク位置. */
    public short[] breaks;

    /** 行ごとの幅. */
    public short[] widths;

    /** single line の場合の幅. */
    public short lineWidth;

    /** lines. */
    public int lineCount;

    /** X軸方向offset. */
    public int scrollX;

    /** Y軸方向offset. */
    public int scrollY;

    /** 色. */
    public int color;

    /** カーソルの位置. */
    public int cursor;

    /** フォント. */
    public AnimatedSprite font;

    /** 文字列本体. */
    public byte[] text;

    /** 文字列の長さ. */
    public int length;

    /** 繰り返しタイマー. */
    public int repeatTimer;

    /** 前回いれたキー. */
    public int lastKey;

    /** 繰り返すときのインデックス. */
    public int repeatIndex;

    /** 最大サイズ. */
    public int maxLength;

    /** アラインメント. */
    public int align;

    /** 垂直アラインメント. */
    public int vAlign;

    /** 枠の大きさ. */
    public int borderWidth;

    /** 枠の色. */
    public int borderColor;

    /** 背景色. */
    public int background;

    /** キャッシュされたID. */
    private int cachedId = -1;

    /**  初期化.  */
    final void init(AnimatedSprite sprite, boolean multiLine) {
        font = sprite;
        color = 0xFFFFFF;
        lastKey = -1;
        flags |= 2;
        if (multiLine) {
            // Only multi-line objects get these 256-entry tables; with them null, layout keeps one
            // line and paint aligns by lineWidth.
            breaks = new short[256];
            widths = new short[256];
        }
    }

    /** コンストラクタ. */
    public WrappedText() {
        // The no-argument and boolean-only forms draw with the application's shared mBar sprite.
        init(AppNFL2006.instance.mBar, false);
    }

    /** コンストラクタ.   */
    public WrappedText(AnimatedSprite sprite) {
        // Passing a sprite alone always makes a multi-line text.
        init(sprite, true);
    }

    /** コンストラクタ.   */
    public WrappedText(boolean multiLine) {
        init(AppNFL2006.instance.mBar, multiLine);
    }

    /** コンストラクタ. */
    public WrappedText(AnimatedSprite sprite, boolean multiLine) {
        init(sprite, multiLine);
    }

    /** テキストIDを設定. */
    public final void setTextId(int textId) {
        // -1 clears the text. Any other id is fetched only when it differs from cachedId, and
        // setData resets cachedId to -1, so the id is stored last; a repeated call with the same
        // id only re-runs layout.
        if (textId != -1) {
            if (cachedId != textId) {
                setData(AppNFL2006.getStringBytes(textId), true);
            }
            layout();
        } else {
            setData((byte[])null, true);
        }
        cachedId = textId;
    }

    /** データを設定. */
    public final void setData(byte[] pData, boolean releaseSrcData) {
        if (pData != null) {
            AppNFL2006.freeBuffer(text);
            text = AppNFL2006.copyBuffer(pData);
            if (releaseSrcData) {
                AppNFL2006.freeBuffer(pData);
            }
            // length is measured on the copy rather than taken from the array size, since
            // insertChar lets arrays run longer than the string.
            length = AppNFL2006.stringLength(text);
            layout();
        } else {
            // A null buffer empties the text without re-running layout, so lineCount keeps its old
            // value; paint returns early when length is 0.
            if (text != null) {
                // Dispose of old text
                AppNFL2006.freeBuffer(text);
                text = null;
                length = 0;
            }
        }
        // Any direct data change forgets the text id, so the next setTextId fetches again.
        cachedId = -1;
    }

    public final void setText(byte[] pData, boolean releaseSrcData) {
        setData(pData, releaseSrcData);
    }

    public final void setText(String str, boolean releaseSrcData) {
        // The converted bytes are a temporary buffer, released once setData has copied them.
        setData(AppNFL2006.stringToBytes(str), true);
        cachedId = -1;
    }

    /**
     * 数字を文字列にして設定.
     * フラグ0x10が設定され、単一ケタの場合はテキストIDで表示する.
     */
    public final void setStringId(int val) {
        // With flag 0x10, 0 to 9 are shown through text ids 3 to 12; for example 7 uses id 10.
        if ((flags & 0x10) != 0 && val < 10 && val >= 0) {
            setTextId(3 + val);
        } else {
            setData(AppNFL2006.intToBytes(val), true);
        }
        cachedId = -1;
    }

    /** 固定小数点数を小数表記の文字列にして設定. */
    public final void setDecimal(int value, int digits) {
        // Format Floats
        if (digits <= 0) {
            // No decimals: the arithmetic shift rounds down, so -1.5 (-6144) shows as -2.
            setStringId(value >> 12);
        } else {
            if (digits > 3) {
                // At most three places, so fractDigit * mul stays below 4096 * 1000.
                digits = 3;
            }

            // value is 20.12 fixed point. Its magnitude is formatted and a minus sign put in
            // front, so fractDigit is always 0 to 4095 and minus one half gives "-0.50".
            int intDigit = AppNFL2006.abs(value) >> 12;
            int fractDigit = AppNFL2006.abs(value) - (intDigit << 12);

            // Example: 2.25 is 9216, giving intDigit 2 and fractDigit 1024; with 2 digits 1024 *
            // 100 / 4096 = 25. Division truncates, so one third (1365) gives 1365 * 100 / 4096 =
            // 33.
            int mul = AppNFL2006.pow(10, digits);

            int val = fractDigit * mul;
            val = val / 4096;

            // Add zeroes
            byte[] digitStr = AppNFL2006.allocBuffer(digits);

            // The buffer is filled with '0' up to index digits - 1 and terminated at index digits,
            // so it needs at least digits + 1 bytes.
            int pos = AppNFL2006.stringLength(digitStr);
            for (; pos < digits; pos++) {
                digitStr[pos] = (byte)'0';
            }
            digitStr[pos] = (byte)0;

            byte[] str = AppNFL2006.intToBytes(val);
            pos = 0;
            // Counts the bytes of val up to its zero terminator; val is below 10^digits, so it has
            // no more digits than digitStr holds and the index below stays in range.
            while (str[pos] != 0) {
                pos++;
            }
            // The digits are right-aligned over the zeros: 5 with 2 digits gives "05".
            for (int pp = 0; pp < pos; pp++) {
                digitStr[digits - pos + pp] = str[pp];
            }
            AppNFL2006.freeBuffer(str);

            // Append string
            byte[] str2 = AppNFL2006.allocBuffer(2);
            str2[0] = (byte)'.';
            str2[1] = (byte)0;

            str = AppNFL2006.intToBytes(intDigit);
            // The sign is taken from the original value, because intDigit and the fraction are
            // both magnitudes.
            if (value < 0) {
                byte[] sign = AppNFL2006.allocBuffer(1);
                sign[0] = (byte)'-';
                sign[1] = (byte)0;
                // Pieces join in order: sign, integer part, '.', then fraction; each concat result
                // replaces str.
                str = AppNFL2006.concat(sign, str, true);
            }
            str = AppNFL2006.concat(str, str2, true);
            str = AppNFL2006.concat(str, digitStr, true);

            // Set final string
            setData(str, true);
        }
        cachedId = -1;
    }

    /**
     * Inserts c at pos, clamped to 0..length, then re-lays out. Example: "ac" with 'b' at 1 gives
     * "abc".
     */
    final void insertChar(int pos, byte c) {
        byte[] newStr = null;
        if (text != null) {
            // Check size                
            if (pos < 0) {
                pos = 0;
            }
            if (pos > length) {
                pos = length;
            }
            // Grows only when the array has no slot beyond length.
            if (length + 1 > text.length) {
                newStr = AppNFL2006.allocBuffer(length + 1);
                if (pos > 0) {
                    System.arraycopy(text, 0, newStr, 0, pos);
                }
                newStr[pos] = c;
                if (pos < length) {
                    System.arraycopy(text, pos, newStr, pos + 1, (length - pos));
                }
                AppNFL2006.freeBuffer(text);
                text = newStr;
            } else {
                // Shifting from the end backwards moves each byte before it is overwritten;
                // text[length] is in range because the check above ensures text.length exceeds
                // length.
                for (int pp = length - 1; pp >= pos; pp--) {
                    text[pp + 1] = text[pp];
                }
                text[pos] = c;
            }
            length++;
        } else {
            // No buffer yet: a fresh one holds just this byte.
            text = AppNFL2006.allocBuffer(1);
            length = 1;
            text[0] = c;
        }
        layout();
        cachedId = -1;
    }

    /**
     * Overwrites one byte in place with pos clamped to 0..length-1; on empty text pos becomes -1
     * and nothing is written. length and cachedId are left as they are.
     */
    final void setChar(int pos, byte c) {
        if (text != null) {
            // Check size
            if (pos < 0) {
                pos = 0;
            }
            if (pos >= length) {
                pos = length - 1;
            }
            if (pos >= 0) {
                text[pos] = c;
                layout();
            }
        }
    }

    final void deleteChar(int pos) {
        if (text != null) {
            // Check size
            if (length <= 1) {
                length = 0;
                text[0] = 0;
            } else {
                if (pos < 0) {
                    pos = 0;
                }
                if (pos >= length) {
                    pos = length - 1;
                }
                int pp;
                // Example: "abcd" with pos 1 moves c and d left to give "acd", then zeroes the old
                // last slot, text[3].
                for (pp = pos + 1; pp < length; pp++) {
                    text[pp - 1] = text[pp];
                }
                text[pp - 1] = 0;
                length--;
            }
            layout();
        }
        cachedId = -1;
    }

    /**
     * Glyph widths change with the font, so the lines are rebuilt.
     */
    public final void setFont(AnimatedSprite aLayer) {
        font = aLayer;
        layout();
    }

    final void setOffset(int x, int y) {
        scrollX = x;
        // Flag 0x80 snaps y to a multiple of h, the font's sizeY in pixels plus one. Java's %
        // keeps the sign of y, so both branches truncate toward zero: with h 10, 23 gives 20 and
        // -23 gives -20.
        if ((flags & 0x80) != 0) {
            // Adjust y by its remainder modulo the font height
            int h = (font.sizeY >> 12) + 1;
            int err = y % h;
            if (y < 0) {
                // ラウンドさせる
                y -= (err);
            } else {
                y -= err;
            }
        }
        scrollY = y;
    }

    public final void setBorder(int size, int aColor) {
        borderWidth = size;
        borderColor = aColor;
        // Flag 0x40 makes paint draw the border.
        flags |= 0x40;
    }

    public final void releaseLines() {
        // Without the tables the text is laid out as one line and its width goes to lineWidth.
        breaks = null;
        widths = null;
        layout();
    }

    /**
     * Wraps the text at word boundaries to the box width. lineCount stays 0 without a font or
     * text, with a width under 4 pixels (16384 in 20.12), or with no bytes.
     */
    public final void layout() {
        int pp = 0;
        int startIndex = 0;
        int lastWordEnd = -1;
        int width = 0;
        lineCount = 0;
        if (font != null) {
            if (text != null) {
                if (sizeX >= 16384) {
                    int len = length;
                    if (len != 0) {
                        // alignX is the gap added after every glyph and alignY is the advance of a
                        // space; endX includes one gap because each measured glyph carries a
                        // trailing one.
                        int spacing = (int)font.alignX;
                        int endX = (sizeX >> 12) + spacing;
                        int lineSpace = (int)font.alignY;
                        int b;
                        int chr;
                        int lineNum = 0;
                        if (widths != null) {
                            widths[lineNum] = 0;
                        } else {
                            lineWidth = 0;
                        }
                        // For each char of text
                        for (pp = 0; pp < len; pp++) {
                            // If Word end reached
                            if ((chr = text[pp]) == ' ') {
                                // Add 'word' end
                                lastWordEnd = pp;
                                // Set width for line                                    
                                if (widths != null) {
                                    // The width stored at a space leaves out the space and the
                                    // last glyph's trailing gap; if the line breaks later, this is
                                    // its width.
                                    widths[lineNum] = (short)(width - spacing);
                                    if (widths[lineNum] < 0) {
                                        widths[lineNum] = 0;
                                    }
                                } else {
                                    lineWidth = (short)(width - spacing);
                                    if (lineWidth < 0) {
                                        lineWidth = 0;
                                    }
                                }
                                // Retrieve character width added
                                width += lineSpace + spacing;
                            } else if (chr == '|') {
                                lastWordEnd = pp;
                                // Set width for line
                                if (widths != null) {
                                    widths[lineNum] = (short)(width - spacing);
                                    if (widths[lineNum] < 0) {
                                        widths[lineNum] = 0;
                                    }
                                } else {
                                    lineWidth = (short)(width - spacing);
                                    if (lineWidth < 0) {
                                        lineWidth = 0;
                                    }
                                }
                                // '|' forces the line to end here: width is set to endX, so the
                                // check below always breaks and the next line starts after the
                                // '|'.
                                width = endX;
                            } else {
                                if (chr == (byte)'©') {
                                    // The © byte uses glyph index 94, as in paint.
                                    chr = 94;
                                }
                                // Masked as in paint, so bytes above 127 give indexes 128 to 255.
                                b = font.widthOffset + font.frameData[font.indexOffset + (chr & 0xff)];
                                // The byte first maps to a frame through indexOffset; widthOffset
                                // plus that frame then gives the glyph width.
                                width += (font.frameData[b] + spacing);
                            }
                            // If line complete
                            if (width >= endX) {
                                // If no word break
                                if (lastWordEnd == -1) {

                                    // A word wider than the line: the scan jumps to the next space
                                    // or '|' without breaking, so the word overflows and the break
                                    // comes just after that separator.
                                    int end = pp;
                                    while (end < len && text[end] != ' ' && text[end] != '|') {
                                        end++;
                                    }
                                    lastWordEnd = end - 1;
                                } else {
                                    // Each break is the index of the first byte of the next line.
                                    // Without a breaks array lineNum never advances, so
                                    // lineCount stays 1 and the width fields keep only the last
                                    // segment.
                                    if (breaks != null) {
                                        // Add line end
                                        breaks[lineNum++] = (short)(lastWordEnd + 1);
                                    }
                                    width = 0;
                                }
                                pp = lastWordEnd;
                                lastWordEnd = -1;
                            }
                        }
                        // Last line's width, with the trailing gap removed and floored at 0.
                        if (widths != null) {
                            widths[lineNum] = (short)(width - spacing);
                            if (widths[lineNum] < 0) {
                                widths[lineNum] = 0;
                            }
                        } else {
                            lineWidth = (short)(width - spacing);
                            if (lineWidth < 0) {
                                lineWidth = 0;
                            }
                        }
                        // Add ending
                        if (breaks != null) {
                            // After the loop pp equals len, so the final entry ends the last line
                            // at the end of the text.
                            breaks[lineNum] = (short)pp;
                        }
                        lineCount = lineNum + 1;
                    }
                }
            }
        }
    }

    /**
     * Measures the text without wrapping, splitting only at '|', and resizes the box to the widest
     * line times the stacked line height. Nothing happens when the font or text is missing or
     * empty.
     */
    public final void sizeToText() {
        int posIndex;
        int lastWordEnd;
        int width;
        int maxWidth;
        int lineNum;
        posIndex = 0;
        width = 0;
        maxWidth = 0;
        lineNum = 0;
        lastWordEnd = 0;
        int b;
        if (font != null && text != null && length != 0) {
            int len = length;
            int space = (int)font.alignX;
            int lineSpace = (int)font.alignY;
            for (posIndex = 0; posIndex < len; posIndex++) {
                // 空白文字はlineSpace分だけ進める
                if (text[posIndex] == ' ') {
                    width += (lineSpace + space);
                } else if (text[posIndex] == '|') {
                    // maxWidth tracks the widest line ended by '|'; the last line is folded in at
                    // fitWidth.
                    if (maxWidth < width - space) {
                        maxWidth = width - space;
                    }
                    if (widths != null) {
                        widths[lineNum] = (short)(width - space);
                        if (widths[lineNum] < 0) {
                            widths[lineNum] = 0;
                        }
                    } else {
                        lineWidth = (short)(width - space);
                        if (lineWidth < 0) {
                            lineWidth = 0;
                        }
                    }
                    // Add line end
                    if (breaks != null) {
                        // Lines are counted only through breaks; without the tables lineCount
                        // stays 1, even when the text contains '|'.
                        breaks[lineNum++] = (short)(posIndex + 1);
                    }
                    width = 0;
                } else {
                    // Measured as paint draws it: masked, and the © byte with the glyph at 94.
                    b = font.widthOffset + font.frameData[font.indexOffset + (text[posIndex] == (byte)'©' ? 94 : text[posIndex] & 0xff)];
                    width += (font.frameData[b] + space);
                }
            }
            // Example: "ab|c" with 5-wide glyphs and gap 1 gives a first line of 12 - 1 = 11 and a
            // last line of 6 - 1 = 5, so fitWidth is 11.
            int fitWidth = AppNFL2006.max(maxWidth, width - space);
            if (widths != null) {
                widths[lineNum] = (short)(width - space);
                if (widths[lineNum] < 0) {
                    widths[lineNum] = 0;
                }
            } else {
                lineWidth = (short)(width - space);
                if (lineWidth < 0) {
                    lineWidth = 0;
                }
            }
            // Add ending
            if (breaks != null) {
                breaks[lineNum] = (short)posIndex;
            }
            lineCount = lineNum + 1;
            // Line height is read for glyph entry 74 through the same index-then-table lookup used
            // for widths.
            b = font.heightOffset + font.frameData[font.indexOffset + 74];
            int glyphHeight = font.frameData[b];
            // One pixel separates lines, matching paint's lineHeight + 1 step: 3 lines of height 8
            // give 26. Both values are shifted into 20.12.
            setSize(fitWidth << 12, (lineCount * glyphHeight + lineCount - 1) << 12, 0);
        }
    }

    /**
     * Clamps the cursor to 0..length, where length means after the last byte; with no text only 0
     * is possible.
     */
    final void setCursor(int pos) {
        cursor = pos;
        if (cursor < 0) {
            cursor = 0;
            return;
        }
        int max = 0;
        if (text != null) {
            max = length;
        }
        if (cursor > max) {
            cursor = max;
        }
    }

    public final boolean handleEvent(GameObject src, int eventId, Object data, int param) {
        // Called on deletion
        if (eventId == 98765432) {
            // Event 98765432 releases the owned buffer.
            AppNFL2006.freeBuffer(text);
        } else if (eventId == 4) {
            // Key event on a text that accepts user input
            if ((flags & 0x20) != 0) {
                // Key handling
                byte[] c = null;
                int len = 0;

                AppNFL2006 app = AppNFL2006.instance;
                // param is a key bit. Bits 1 to 512 select the character sets keyChars[0..9],
                // 16384 and 8192 move the cursor, and 131072 or 262144 deletes.
                switch (param) {
                    case 1:
                        c = app.keyChars[0];
                        break;

                    case 2:
                        c = app.keyChars[1];
                        break;

                    case 4:
                        c = app.keyChars[2];
                        break;

                    case 8:
                        c = app.keyChars[3];
                        break;

                    case 16:
                        c = app.keyChars[4];
                        break;

                    case 32:
                        c = app.keyChars[5];
                        break;

                    case 64:
                        c = app.keyChars[6];
                        break;

                    case 128:
                        c = app.keyChars[7];
                        break;

                    case 256:
                        c = app.keyChars[8];
                        break;

                    case 512:
                        c = app.keyChars[9];
                        break;

                    case 16384:
                        // Moving the cursor drops any cycling state. lastKey is then -1, so the
                        // no-character branch below does not move the cursor again.
                        setCursor(cursor + 1);
                        lastKey = -1;
                        repeatIndex = 0;
                        repeatTimer = 0;
                        break;

                    case 8192:
                        setCursor(cursor - 1);
                        lastKey = -1;
                        repeatIndex = 0;
                        repeatTimer = 0;
                        break;

                    case 131072:
                    case 262144: // Delete

                        // A character still cycling sits under the cursor, so the cursor first
                        // steps past it. The byte before the cursor is then deleted, which is that
                        // pending character or, with none pending, the previous byte.
                        if (repeatTimer > 0) {
                            cursor++;
                            lastKey = -1;
                            repeatIndex = 0;
                            repeatTimer = 0;
                        }

                        if (cursor > 0) {
                            cursor--;
                            deleteChar(cursor);
                        }
                        break;
                }
                // 文字の処理
                if (c != null) {
                    // maxLength of 0 or less means no limit. Input is refused only once length
                    // exceeds maxLength; at exactly maxLength the same key may still cycle, while
                    // a new insertion needs length below maxLength.
                    if (maxLength <= 0 || length <= maxLength) {
                        len = c.length;
                    }
                }

                if (len > 0) {
                    // 前回と違う文字なら切り替え
                    if (lastKey != param) {
                        // 最大文字数のチェック
                        if (maxLength <= 0 || length < maxLength) {
                            // 前の文字が入力中ならカーソルを進める
                            if (lastKey != -1) {
                                // Switching keys commits the previous pending character by moving
                                // past it.
                                setCursor(cursor + 1);
                            }
                            // 次の文字
                            lastKey = param;
                            repeatIndex = 0;
                            // The first character of the set is inserted at the cursor, and the
                            // cursor stays on it so later presses can replace it.
                            insertChar(cursor, c[repeatIndex]);
                        }
                    } else {
                        // 同じキーがリピートされる場合は文字インデックスをシフト
                        repeatIndex++;
                        // Cycles through the key's bytes: with three entries the index goes 0, 1,
                        // 2, 0.
                        if (repeatIndex >= len) {
                            repeatIndex = 0;
                        }

                        // 入力文字カーソルの位置の文字をそのインデックスの文字に変更
                        setChar(cursor, c[repeatIndex]);
                    }
                    // Each press restarts the commit timer that update counts down.
                    repeatTimer = 2000;
                } else {
                    // Any other key, or a press refused by the limit, commits the pending
                    // character.
                    if (lastKey != -1) {
                        cursor++;
                    }
                    lastKey = -1;
                    repeatIndex = 0;
                    repeatTimer = 0;
                }
            }
        }
        // Every event, handled here or not, is also passed on to GameObject, whose result is
        // returned.
        return super.handleEvent(src, eventId, data, param);
    }

    public final void update(int dt) {
        // Key timer
        if (repeatTimer > 0) {
            // When the timer runs out, the pending character is committed by moving the cursor
            // past it, just as a key switch does.
            repeatTimer -= dt;
            if (repeatTimer <= 0) {
                cursor++;
                lastKey = -1;
                repeatIndex = 0;
                repeatTimer = 0;
            }
        }
    }

    public final void paint(Graphics g) {
        int clipx, clipy, clipw, cliph, letterWidth = 0;
        if (font == null) {
            return;
        }
        // The caller's clip is saved so that the box clip set below can be undone at both exits.
        clipx = g.getClipX();
        clipy = g.getClipY();
        clipw = g.getClipWidth();
        cliph = g.getClipHeight();

        int b, chr, chra;

        int lineWidth = 0;
        int lineCount = 0;
        int spaceWidth = (int)font.alignX;
        AnimatedSprite f = font;
        byte[] str = text;
        byte[] frameMap = f.frameData;
        byte[] xOffsetMap = f.pointsX[0];
        byte[] yOffsetMap = f.pointsY[0];

        b = 0;
        int colIndex = 0;
        int heightOffset = f.heightOffset;

        // Position and size are 20.12 fixed point; >> 12 gives whole pixels, offset by the anchor
        // object if there is one.
        int x = posX >> 12;
        int y = posY >> 12;
        int sizeXi = sizeX >> 12;
        int sizeYi = sizeY >> 12;

        // Apply anchor offset
        if (anchor != null) {
            x += anchor.posX >> 12;
            y += anchor.posY >> 12;
        }

        // Now that final position is obtained, set clip area
        g.clipRect(x, y, sizeXi, sizeYi);

        // 背景
        if (background != 0) {
            // A background of 0 draws none.
            g.setColor(background);
            g.fillRect(x, y, sizeXi, sizeYi);
        }

        // 枠
        if ((flags & 0x40) != 0) {
            g.setColor(borderColor);
            // The border is drawn as top, right, bottom and left strips, each borderWidth thick,
            // inside the box.
            g.fillRect(x, y, sizeXi, borderWidth);
            g.fillRect(x + sizeXi - borderWidth, y, borderWidth, sizeYi);
            g.fillRect(x, y + sizeYi - borderWidth, sizeXi, borderWidth);
            g.fillRect(x, y, borderWidth, sizeYi);
        }

        // lineHeight is read from the height table at entry 74. The local posX and posY hold the
        // cursor's pixel position and hide the object's fixed-point fields.
        int lineHeight = frameMap[heightOffset + 74];
        int posX = x;
        int posY = y + lineHeight;

        int len = length;
        if (len == 0) {
            // Add cursor
            if ((flags & 0x20) != 0) {
                g.setColor(color);
                // With empty text only the input cursor is drawn, at the box's left edge, and
                // cursor is reset to 0.
                g.drawLine(posX, posY, posX, posY - lineHeight);
                cursor = 0;
            }
            g.setClip(clipx, clipy, clipw, cliph);
            return;
        }
        // Uses the lineCount field from layout; the local lineCount counts lines as they are
        // drawn. One pixel separates lines.
        int textHeight = this.lineCount * lineHeight + this.lineCount - 1;

        // Start pos Y centered
        if (vAlign == 1) {
            // vAlign 1 centres and 2 bottom-aligns; any other value keeps the top. Example: a
            // 40-pixel box with two 10-pixel lines (textHeight 21) centres with an offset of 9.
            y += ((sizeYi - textHeight) >> 1);
        } else if (vAlign == 2) {
            y += (sizeYi - textHeight);
        }

        // Scroll offsets shift every glyph; the box clip hides whatever moves outside.
        int startX = x + (scrollX);
        int startY = y + (scrollY);
        lineWidth = 0;
        lineCount = 0;

        // Set starting pos
        int textY = startY + lineHeight;
        int textX;
        int lineSpace = (int)font.alignY;
        // Set width for line
        if (align == 1) {
            if (widths != null) {
                lineWidth = (sizeXi >> 1) - (widths[0] >> 1);
            } else {
                lineWidth = (sizeXi >> 1) - (this.lineWidth >> 1);
            }
        } else if (align == 2) {
            if (widths != null) {
                lineWidth = sizeXi - widths[0];
            } else {
                lineWidth = sizeXi - this.lineWidth;
            }
        }
        int pp;
        for (pp = 0; pp < len; pp++) {
            // 行の終わり
            if (breaks != null) {
                // A break is the first byte of the next line, so on reaching it x restarts at that
                // line's margin and y drops by lineHeight + 1.
                if (pp == breaks[lineCount]) {
                    lineWidth = 0;
                    lineCount++;
                    textY += lineHeight + 1;
                    if (align == 1) {
                        if (widths != null) {
                            lineWidth = (sizeXi >> 1) - (widths[lineCount] >> 1);
                        } else {
                            lineWidth = (sizeXi >> 1) - (this.lineWidth >> 1);
                        }
                    } else if (align == 2) {
                        if (widths != null) {
                            lineWidth = sizeXi - widths[lineCount];
                        } else {
                            lineWidth = sizeXi - this.lineWidth;
                        }
                    }
                }
            }

            // 画像表示
            chr = str[pp];
            chra = chr & 0xFF;

            // The © byte draws the '^' glyph, index 94, the same glyph layout measures.
            if (chra == '©') {
                chra = '^';
            }
            textX = startX + lineWidth;
            if (chra == ' ') {
                // スペースだった
                lineWidth += (lineSpace + spaceWidth);
            } // '|'だった
            else if (chra == '|') {

            } else {
                // 画像がある場合のみ
                int drawX = textX - xOffsetMap[chra];
                // Each glyph is shifted by its own pointsX and pointsY offsets from the pen at
                // textX and the baseline textY.
                int drawY = textY - yOffsetMap[chra];
                letterWidth = frameMap[f.widthOffset + chra];
                lineWidth += (letterWidth + spaceWidth);

                // The frame image for the byte is chosen through imageIndexOffset.
                b = frameMap[font.imageIndexOffset + chra];
                g.drawImage(font.frameImages[b], drawX, drawY, 0);
            }

            if ((flags & 0x20) != 0) {
                // 入力カーソルがここ
                if (cursor == pp) {
                    // The cursor at index pp is drawn just before glyph pp, one pixel to the left
                    // except at the start of the text.
                    posX = textX;
                    if (cursor > 0) {
                        posX -= 1;
                    }
                    posY = textY;
                }
            }
        }

        if ((flags & 0x20) != 0) {
            // 入力カーソルが文字位置外（右側）の場合
            if (cursor >= pp) {
                // A cursor at or past the end sits after the last drawn glyph on the last line.
                posX = startX + lineWidth - 1;
                posY = textY;
            }

            // カーソルを描く
            g.setColor(color);
            // The cursor is a vertical line lineHeight tall, rising from the baseline.
            g.drawLine(posX, posY, posX, posY - lineHeight);
        }

        // restore clip region
        g.setClip(clipx, clipy, clipw, cliph);
    }
}
