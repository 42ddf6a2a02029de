// Stand-in for FirebaseUI's FirebaseRecyclerOptions: a small working replacement over the in-memory database, see README.
// Carries the query an adapter listens to and the model class its rows are read into.
package com.firebase.ui.database;

import com.google.firebase.database.Query;

public final class FirebaseRecyclerOptions<T> {
    final Query query;
    final Class<T> modelClass;

    private FirebaseRecyclerOptions(Query query, Class<T> modelClass) {
        this.query = query;
        this.modelClass = modelClass;
    }

    public static final class Builder<T> {
        private Query query;
        private Class<T> modelClass;

        public Builder<T> setQuery(Query query, Class<T> modelClass) {
            this.query = query;
            this.modelClass = modelClass;
            return this;
        }

        public FirebaseRecyclerOptions<T> build() {
            if (query == null) {
                throw new IllegalStateException("Call setQuery() before build().");
            }
            return new FirebaseRecyclerOptions<>(query, modelClass);
        }
    }
}
