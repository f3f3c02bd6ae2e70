// Stand-in for the store billing library's InAppMessageParams (com.android.billingclient.api).
package com.android.billingclient.api;

import java.util.HashSet;
import java.util.Set;

/** The kinds of in-app messages the app lets the store show. */
public final class InAppMessageParams {
    private final Set<Integer> categories;

    private InAppMessageParams(Set<Integer> categories) { this.categories = categories; }

    public Set<Integer> getInAppMessageCategoriesToShow() { return categories; }

    public static Builder newBuilder() { return new Builder(); }

    /** Message categories. */
    public static final class InAppMessageCategoryId {
        public static final int UNKNOWN_IN_APP_MESSAGE_CATEGORY_ID = 0;
        public static final int TRANSACTIONAL = 2;

        private InAppMessageCategoryId() {}
    }

    public static final class Builder {
        private final Set<Integer> categories = new HashSet<>();

        public Builder addInAppMessageCategoryToShow(int category) { categories.add(category); return this; }

        public Builder addAllInAppMessageCategoriesToShow() {
            categories.add(InAppMessageCategoryId.TRANSACTIONAL);
            return this;
        }

        public InAppMessageParams build() { return new InAppMessageParams(categories); }
    }
}
