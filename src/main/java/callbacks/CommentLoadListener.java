/*
 * A single callback whose to value bounds the next older page of comments.
 */
package callbacks;

/**
 * Asked for the comments older than the last one shown.
 */
public interface CommentLoadListener {
    void onLoadMore(long to);
}
