/*
 * Binds the views of fragment_conversation_delete. The static inflate overloads inflate the layout
 * and pass its root to bind. The private constructor then looks up the single check box by id
 * through Views.require, so the field is set before any caller gets the object.
 */
package com.galnovex.status.saver.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.checkbox.MaterialCheckBox;

import databinding.Views;

import com.galnovex.status.saver.R;

/** View binding of res/layout/fragment_conversation_delete.xml. */
public final class FragmentConversationDeleteBinding {
    private final View rootView;
    public final MaterialCheckBox checkBox;

    private FragmentConversationDeleteBinding(View root) {
        rootView = root;
        checkBox = Views.require(root, R.id.check_box);
    }

    public View getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent and without attaching, the same as passing null and false.
     */
    public static FragmentConversationDeleteBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static FragmentConversationDeleteBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return bind(Views.inflate(inflater, R.layout.fragment_conversation_delete, parent, attachToParent));
    }

    /**
     * Wraps a root that was inflated elsewhere, and looks its views up the same way.
     */
    public static FragmentConversationDeleteBinding bind(View root) {
        return new FragmentConversationDeleteBinding(root);
    }
}
