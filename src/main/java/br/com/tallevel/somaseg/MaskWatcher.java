package br.com.tallevel.somaseg;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Formats a field as it is typed: each '#' of the mask takes the next typed character and every
 * other mask character is inserted as typed, so "123456" shows as "123-456" for "###-###".
 * Deleting is left alone, so the inserted characters can be erased too.
 */
public class MaskWatcher implements TextWatcher {
    private final String mask;
    private boolean editando;
    private boolean apagando;

    public MaskWatcher(String mask) {
        this.mask = mask;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        apagando = count > after;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        if (editando || apagando)
            return;

        StringBuilder digitado = new StringBuilder();
        for (char c : editable.toString().toCharArray()) {
            if (c == '#' || mask.indexOf(c) < 0)
                digitado.append(c);
        }

        StringBuilder formatado = new StringBuilder();
        int i = 0;
        for (int m = 0; m < mask.length() && i < digitado.length(); m++) {
            formatado.append(mask.charAt(m) == '#' ? digitado.charAt(i++) : mask.charAt(m));
        }

        editando = true;
        editable.replace(0, editable.length(), formatado);
        editando = false;
    }
}
