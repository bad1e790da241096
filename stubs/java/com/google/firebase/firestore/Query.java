// Stand-in for Cloud Firestore's client class Query, part of the in-memory replacement of
// Firestore (see FirebaseFirestore).
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * An immutable query over one collection: every method returns a new Query. Results are the
 * documents passing all filters and having every orderBy field, sorted by the orderBy fields and
 * then by document id (in the direction of the last orderBy), cut by the cursors, then the limit.
 */
public class Query {
    public enum Direction { ASCENDING, DESCENDING }

    final FirebaseFirestore firestore;
    final String path;
    private List<Object[]> filters = new ArrayList<>(); // {field, value, arrayContains?}
    private List<String> orderFields = new ArrayList<>();
    private List<Direction> orderDirections = new ArrayList<>();
    private long limit = -1;
    private DocumentSnapshot startAfter, endBefore;

    Query(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    private Query copy() {
        Query q = new Query(firestore, path);
        q.filters = new ArrayList<>(filters);
        q.orderFields = new ArrayList<>(orderFields);
        q.orderDirections = new ArrayList<>(orderDirections);
        q.limit = limit;
        q.startAfter = startAfter;
        q.endBefore = endBefore;
        return q;
    }

    public Query whereEqualTo(String field, Object value) {
        Query q = copy();
        q.filters.add(new Object[]{field, FirebaseFirestore.encode(value), false});
        return q;
    }

    public Query whereArrayContains(String field, Object value) {
        Query q = copy();
        q.filters.add(new Object[]{field, FirebaseFirestore.encode(value), true});
        return q;
    }

    public Query orderBy(String field, Direction direction) {
        Query q = copy();
        q.orderFields.add(field);
        q.orderDirections.add(direction);
        return q;
    }

    public Query limit(long limit) {
        Query q = copy();
        q.limit = limit;
        return q;
    }

    /** Only documents ordered after the snapshot's document (compared by its data and id). */
    public Query startAfter(DocumentSnapshot snapshot) {
        Query q = copy();
        q.startAfter = snapshot;
        return q;
    }

    /** Only documents ordered before the snapshot's document (compared by its data and id). */
    public Query endBefore(DocumentSnapshot snapshot) {
        Query q = copy();
        q.endBefore = snapshot;
        return q;
    }

    public Task<QuerySnapshot> get() {
        return firestore.read(this);
    }

    public Task<QuerySnapshot> get(Source source) {
        return get();
    }

    /** Delivers the current result, then a new one after every write that changes it. */
    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return firestore.listen(null, this, listener);
    }

    public ListenerRegistration addSnapshotListener(MetadataChanges metadataChanges,
                                                    EventListener<QuerySnapshot> listener) {
        return addSnapshotListener(listener);
    }

    /** The result over the store's documents (path -> data); called under the store's lock. */
    List<QueryDocumentSnapshot> run(Map<String, Map<String, Object>> documents) {
        List<QueryDocumentSnapshot> result = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> e : documents.entrySet()) {
            String docPath = e.getKey();
            int slash = docPath.lastIndexOf('/');
            if (slash != path.length() || !docPath.startsWith(path) || !matches(e.getValue())) continue;
            QueryDocumentSnapshot doc =
                    new QueryDocumentSnapshot(new DocumentReference(firestore, docPath), e.getValue());
            if ((startAfter == null || compare(doc, startAfter) > 0)
                    && (endBefore == null || compare(doc, endBefore) < 0)) result.add(doc);
        }
        result.sort(this::compare);
        return limit >= 0 && result.size() > limit ? new ArrayList<>(result.subList(0, (int) limit)) : result;
    }

    private boolean matches(Map<String, Object> data) {
        for (Object[] f : filters) {
            Object value = FirebaseFirestore.lookup(data, (String) f[0]);
            if (value == FirebaseFirestore.MISSING) return false;
            if ((Boolean) f[2]) {
                if (!(value instanceof List)) return false;
                boolean found = false;
                for (Object element : (List<?>) value) found |= FirebaseFirestore.compareValues(element, f[1]) == 0;
                if (!found) return false;
            } else if (FirebaseFirestore.compareValues(value, f[1]) != 0) {
                return false;
            }
        }
        for (String field : orderFields) {
            if (FirebaseFirestore.lookup(data, field) == FirebaseFirestore.MISSING) return false;
        }
        return true;
    }

    /** The result order of two documents. */
    int compare(DocumentSnapshot a, DocumentSnapshot b) {
        Direction last = Direction.ASCENDING;
        for (int i = 0; i < orderFields.size(); i++) {
            last = orderDirections.get(i);
            int c = FirebaseFirestore.compareValues(FirebaseFirestore.lookup(a.data, orderFields.get(i)),
                    FirebaseFirestore.lookup(b.data, orderFields.get(i)));
            if (c != 0) return last == Direction.ASCENDING ? c : -c;
        }
        int c = a.getId().compareTo(b.getId());
        return last == Direction.ASCENDING ? c : -c;
    }
}
