/*
 * Callback interface notified with a RecyclerView.ViewHolder when one is bound.
 */
package unnamed;

import androidx.recyclerview.widget.RecyclerView;

public interface ViewHolderCallback
{
    void onViewHolderBound(RecyclerView.ViewHolder viewHolder);
}
