/*
 * Gives the drag-and-swipe list a drag item for the row at the given position, creating an inner
 * PhotoDragItem bound to the enclosing PhotoCardEdit.
 */
package com.synera.cards.client;

import com.synera.cards.client.view.DragAndSwipeListView;

class PhotoCardEditItemFactory implements DragAndSwipeListView.DragItemFactoryListener {
    final PhotoCardEdit activity;

    PhotoCardEditItemFactory(PhotoCardEdit activity) {
        this.activity = activity;
    }

    @Override
    public DragAndSwipeListView.DragItem createDragItem(DragAndSwipeListView dsListView, int position) {
        return activity.new PhotoDragItem(position);
    }
}
