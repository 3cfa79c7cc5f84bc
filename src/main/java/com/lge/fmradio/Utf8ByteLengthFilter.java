package com.lge.fmradio;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

/**
 * This filter is fix UTF-8 (min 1 byte, max 4 bytes)
 * Blocks the character that exceed the maximum byte data
 *
 */
public class Utf8ByteLengthFilter implements InputFilter{

    private final int mMaxBytes;
    private Context mContext;
    private Toast mToast = null;
    private EditText mEditText;
    private InputMethodManager mImm = null;

    /**
     * Constructor
     *
     * @param context {@link Context}
     * @param maxByte maximum number of input byte
     */
   Utf8ByteLengthFilter(Context context, InputMethodManager imm, EditText edittext, int maxByte) {
        // The toast uses context. The keyboard is restarted only when both edittext and imm are
        // non-null.
        mContext = context;
        mMaxBytes = maxByte;
        mEditText = edittext;
        mImm = imm;
    }

    /**
     * This method counts the number of input byte
     * and blocks the input that characters exceed the maximum byte data
     */
    /**
     * UTF-8 size per char: 'A' counts 1, 'é' counts 2, and '가' counts 3. An emoji's surrogate
     * pair counts 4, all on its high half, so a cut never splits the pair.
     */
    private static int utf8Length(char c) {
        return c < 128 ? 1 : c < 2048 ? 2 : Character.isHighSurrogate(c) ? 4
                : Character.isLowSurrogate(c) ? 0 : 3;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
            int dend) {

        /**
         * This part is to calculate the length of the byte data of the input character
         * 
         */
        int srcLength = 0;
        for (int i = start; i < end; i++) {
            srcLength += utf8Length(source.charAt(i));
        }

        /**
         * This part is to calculate the remaining length of the byte - maximum length of byte data
         * 
         */
        int destLength = 0;
        for (int i = 0, len = dest.length(); i < len; i++) {
            // Chars in [dstart, dend) are being replaced, so they are left out of the existing
            // count.
            if (i < dstart || i >= dend) {
                destLength += utf8Length(dest.charAt(i));
            }
        }
        // Remaining budget. For example, a limit of 10 with 8 bytes kept leaves 2.
        int remainingBytes = mMaxBytes - destLength;

        /**
         * This part is to measure whether the exceed the remaining byte length of the input
         * character
         * 
         */
        // Remaining length of byte is zero
        if (remainingBytes <= 0) {

            // Restarting input makes the keyboard resync with the text, which stays unchanged.
            if (mEditText != null && mImm != null)
                mImm.restartInput(mEditText);

            // create toast
            if (mToast == null) {
                // The toast is created once and reused, so repeated rejections show one toast
                // rather than a stack.
                mToast = Toast.makeText(mContext, R.string.sp_limit_exceed_message_SHORT,
                        Toast.LENGTH_SHORT);
            }

            // show toast message
            mToast.show();

            // block input character
            return "";
        }

        // Remaining byte length is larger than byte length of input
        if (remainingBytes >= srcLength) {
            // Returning null accepts the input unchanged.
            return null;
        }

        // Block the part that exceed the remaining byte length of length of input
        for (int i = start; i < end; i++) {
            // The longest prefix that fits is kept. For example, with 2 bytes left, "aé" keeps
            // only "a", because 'é' drives the budget to -1.
            remainingBytes -= utf8Length(source.charAt(i));

            // the input character is blocked when it exceed the maximum byte data
            if (remainingBytes < 0) {

                if (mEditText != null && mImm != null)
                    mImm.restartInput(mEditText);

                // create toast
                if (mToast == null) {
                    mToast = Toast
                            .makeText(mContext, R.string.sp_limit_exceed_message_SHORT,
                                    Toast.LENGTH_SHORT);
                }

                // show toast message
                mToast.show();

                // Return the character that does not exceed the maximum byte data
                return source.subSequence(start, i);
            }

        }

        return null;
    }
}
