/*
 * Eleven pending-work lists, together with the inherited listener and finishedListeners, must all
 * be drained by flush. Each check throws as soon as a list still holds an item; only the wait list
 * has entries removed, and only while they are null and no listener is set. hasPending reports
 * whether any of the eleven lists is non-empty. flush asks it midway and returns early when it is
 * false, so the nested-list checks, the four single-list checks and the finished-listener check
 * run only when some list is still non-empty.
 */
package app.core;

import java.util.ArrayList;

public final class PendingQueues extends PendingBase {
	public ArrayList pendingFirst;
	public ArrayList pendingTail;
	public ArrayList pendingHead;
	public ArrayList pendingAdds;
	public ArrayList pendingDeletes;
	public ArrayList pendingChanges;
	public ArrayList pendingSet;
	public ArrayList pendingLast;
	public ArrayList pendingMoves;
	public ArrayList pendingUpdates;
	public ArrayList pendingInserts;

	/**
	 * Fails on the last element if the list is not empty.
	 */
	public static void checkEmpty(ArrayList array) {
		// For example, three items pass index 2 to Casts.failure; an empty list gives -1 and the
		// method returns normally.
		int i = array.size() - 1;
		if (i >= 0) {
			throw Casts.failure(array, i);
		}
	}

	/**
	 * Ends the pending work, failing on any queue that still holds items.
	 */
	@Override
	public final void flush() {
		ArrayList events1 = pendingInserts;
		ArrayList events2 = pendingUpdates;
		ArrayList events3 = pendingAdds;
		ArrayList events4 = pendingDeletes;
		ArrayList events = pendingChanges;
		ArrayList waitList = pendingSet;

		// Moves are checked first: a non-empty move list hands its last element to Casts.check and
		// then ends the flush with an exception.
		int size = pendingMoves.size() - 1;
		if (size >= 0) {
			Casts.check(pendingMoves.get(size));
			throw null;
		}

		// The walk runs backwards so remove(i) never shifts an index that is still to be visited;
		// a non-null entry throws ClassCastException.
		for (int i = waitList.size() - 1; i >= 0; i--) {
			if (waitList.get(i) != null) {
				throw new ClassCastException();
			}
			if (listener != null) {
				throw null;
			}
			waitList.remove(i);
		}

		int i = events3.size() - 1;
		if (i >= 0) {
			throw Casts.failure(events3, i);
		}

		i = events.size() - 1;
		if (i >= 0) {
			Casts.check(events.get(i));
			throw null;
		}
		else {
			events.clear();
		}

		// Reaching here means moves, set, adds and changes are already empty, so false means every
		// list is empty.
		if (!hasPending()) {
			return;
		}

		int j;
		// Updates, inserts and deletes hold inner lists; the outer list may have items, but each
		// inner list must be empty. The outer lists themselves are not cleared.
		for (i = events2.size() - 1; i >= 0; i--) {
			events = (ArrayList) events2.get(i);
			j = events.size() - 1;
			if (j >= 0) {
				Casts.check(events.get(j));
				throw null;
			}
		}

		for (i = events1.size() - 1; i >= 0; i--) {
			events = (ArrayList) events1.get(i);
			j = events.size() - 1;
			if (j >= 0) {
				throw Casts.failure(events, j);
			}
		}

		for (i = events4.size() - 1; i >= 0; i--) {
			events = (ArrayList) events4.get(i);
			j = events.size() - 1;
			if (j >= 0) {
				Casts.check(events.get(j));
				throw null;
			}
		}

		checkEmpty(this.pendingFirst);
		checkEmpty(this.pendingHead);
		checkEmpty(this.pendingTail);
		checkEmpty(this.pendingLast);

		// The clear that follows runs only when finishedListeners is already empty.
		if (this.finishedListeners.size() > 0) {
			throw Casts.failure(this.finishedListeners, 0);
		}

		this.finishedListeners.clear();
	}

	/**
	 * Check if any of the internal queues have items.
	 * @return true if queue has attached items
	 */
	@Override
	public final boolean hasPending() {
		return !pendingAdds.isEmpty()
					|| !pendingChanges.isEmpty()
					|| !pendingMoves.isEmpty()
					|| !this.pendingSet.isEmpty()
					|| !this.pendingHead.isEmpty()
					|| !this.pendingFirst.isEmpty()
					|| !this.pendingTail.isEmpty()
					|| !this.pendingLast.isEmpty()
					|| !this.pendingUpdates.isEmpty()
					|| !this.pendingInserts.isEmpty()
					|| !pendingDeletes.isEmpty();
	}
}
