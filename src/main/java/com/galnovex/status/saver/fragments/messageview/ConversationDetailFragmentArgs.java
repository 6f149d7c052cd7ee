/*
 * Carries one required navigation argument, a non-null Conversation stored under the key
 * "extra_conversation". Callers build it with Builder, and the receiving side rebuilds it from a
 * Bundle with fromBundle. toBundle writes it back out as a Parcelable or Serializable. All values
 * live in one map, which getExtraConversation, equals and hashCode read from.
 */
package com.galnovex.status.saver.fragments.messageview;

import android.os.Bundle;
import android.os.Parcelable;

import com.galnovex.status.saver.database.Conversation;

import java.io.Serializable;
import java.util.HashMap;

import androidx.navigation.NavArgs;

public class ConversationDetailFragmentArgs implements NavArgs {
    /**
     * Holds the arguments under their string keys; the only key used is "extra_conversation".
     */
    private final HashMap values = new HashMap<>();

    public static final class Builder {
        private final HashMap values = new HashMap<>();

        /**
         * Rejects null at build time, so any args built through Builder always hold a
         * conversation.
         */
        public Builder(Conversation conversation) {
            if (conversation == null) {
                throw new IllegalArgumentException("Argument \"extra_conversation\" is marked as non-null but was passed a null value.");
            }
            values.put("extra_conversation", conversation);
        }

        public ConversationDetailFragmentArgs build() {
            return new ConversationDetailFragmentArgs(values);
        }
    }

    private ConversationDetailFragmentArgs() {
    }

    /**
     * Throws if the key is absent, the stored value is null, or Conversation is neither Parcelable
     * nor Serializable.
     */
    public static ConversationDetailFragmentArgs fromBundle(Bundle bundle) {
        ConversationDetailFragmentArgs args = new ConversationDetailFragmentArgs();
        // Setting the class loader lets the bundle rebuild the app's Conversation class when it is
        // read.
        bundle.setClassLoader(ConversationDetailFragmentArgs.class.getClassLoader());
        if (!bundle.containsKey("extra_conversation")) {
            throw new IllegalArgumentException("Required argument \"extra_conversation\" is missing and does not have an android:defaultValue");
        }
        if (!Parcelable.class.isAssignableFrom(Conversation.class)
                && !Serializable.class.isAssignableFrom(Conversation.class)) {
            throw new UnsupportedOperationException(Conversation.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
        }
        Conversation conversation = (Conversation) bundle.get("extra_conversation");
        if (conversation == null) {
            throw new IllegalArgumentException("Argument \"extra_conversation\" is marked as non-null but was passed a null value.");
        }
        args.values.put("extra_conversation", conversation);
        return args;
    }

    public Conversation getExtraConversation() {
        return (Conversation) this.values.get("extra_conversation");
    }

    /**
     * Parcelable is tried first. A null conversation also takes that branch and is stored as a
     * null Parcelable rather than reaching the exception.
     */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        if (this.values.containsKey("extra_conversation")) {
            Conversation conversation = (Conversation) this.values.get("extra_conversation");
            if (Parcelable.class.isAssignableFrom(Conversation.class) || conversation == null) {
                bundle.putParcelable("extra_conversation", (Parcelable) Parcelable.class.cast(conversation));
            } else if (Serializable.class.isAssignableFrom(Conversation.class)) {
                bundle.putSerializable("extra_conversation", (Serializable) Serializable.class.cast(conversation));
            } else {
                throw new UnsupportedOperationException(Conversation.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
            }
        }
        return bundle;
    }

    @Override
    public int hashCode() {
        // Same shape as 31 * 1 + hash of the conversation, with 0 for null: a conversation hashing
        // to 5 gives 36.
        return 31 + (getExtraConversation() != null ? getExtraConversation().hashCode() : 0);
    }

    @Override
    public String toString() {
        return "ConversationDetailFragmentArgs{extraConversation=" + getExtraConversation() + "}";
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        ConversationDetailFragmentArgs other = (ConversationDetailFragmentArgs) obj;
        // Two args differ when only one of them has the key, even if both conversations read as
        // null.
        if (this.values.containsKey("extra_conversation") != other.values.containsKey("extra_conversation")) {
            return false;
        }
        if (getExtraConversation() == null ? other.getExtraConversation() != null : !getExtraConversation().equals(other.getExtraConversation())) {
            return false;
        }
        return true;
    }

    private ConversationDetailFragmentArgs(HashMap argumentsMap) {
        this.values.putAll(argumentsMap);
    }
}
