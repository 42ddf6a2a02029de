// Stand-in for FirebaseUI's FirebaseRecyclerAdapter: a small working replacement over the in-memory database, see README.
// While listening, it keeps the query's children in order and tells the RecyclerView what changed.
package com.firebase.ui.database;

import android.support.v7.widget.RecyclerView;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;

import java.util.ArrayList;
import java.util.List;

public abstract class FirebaseRecyclerAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    private final FirebaseRecyclerOptions<T> options;
    private final List<DataSnapshot> snapshots = new ArrayList<>();
    private ChildEventListener listener;

    public FirebaseRecyclerAdapter(FirebaseRecyclerOptions<T> options) {
        this.options = options;
    }

    public void startListening() {
        if (listener != null) {
            return;
        }
        listener = options.query.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
                int at = after(previousChildName);
                snapshots.add(at, snapshot);
                notifyItemInserted(at);
            }

            @Override
            public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
                int at = indexOf(snapshot.getKey());
                snapshots.set(at, snapshot);
                notifyItemChanged(at);
            }

            @Override
            public void onChildRemoved(DataSnapshot snapshot) {
                int at = indexOf(snapshot.getKey());
                snapshots.remove(at);
                notifyItemRemoved(at);
            }

            @Override
            public void onChildMoved(DataSnapshot snapshot, String previousChildName) {
                int from = indexOf(snapshot.getKey());
                snapshots.remove(from);
                int to = after(previousChildName);
                snapshots.add(to, snapshot);
                notifyItemMoved(from, to);
            }

            // An error is dropped here, whereas FirebaseUI's adapter hands a cancelled query to
            // its overridable onError, which by default logs it.
            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
    }

    public void stopListening() {
        if (listener == null) {
            return;
        }
        options.query.removeEventListener(listener);
        listener = null;
        snapshots.clear();
        notifyDataSetChanged();
    }

    private int indexOf(String key) {
        for (int i = 0; i < snapshots.size(); i++) {
            if (snapshots.get(i).getKey().equals(key)) {
                return i;
            }
        }
        throw new IllegalStateException("No row for key " + key);
    }

    private int after(String previousChildName) {
        return previousChildName == null ? 0 : indexOf(previousChildName) + 1;
    }

    @Override
    public int getItemCount() {
        return snapshots.size();
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        onBindViewHolder(holder, position, snapshots.get(position).getValue(options.modelClass));
    }

    protected abstract void onBindViewHolder(VH holder, int position, T model);
}
