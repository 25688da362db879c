package com.zalrafen.driviantasks.tasks.workplan;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.github.vipulasri.timelineview.TimelineView;
import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.api.task.Task;
import com.zalrafen.driviantasks.utils.OnItemClickListener;

/**
 * One row of the work plan timeline. WorkPlanAdapter fills the views itself; the holder only binds
 * them and forwards a tap on the row to the listener.
 */
public class WorkPlanViewHolder extends RecyclerView.ViewHolder {

    @BindView(R.id.cardView)
    CardView cardView;
    @BindView(R.id.time_marker)
    TimelineView mTimelineView;
    @BindView(R.id.idTypeTextView)
    TextView idTypeTextView;
    @BindView(R.id.secondDriverTextView)
    TextView secondDriverTextView;
    @BindView(R.id.roleTextView)
    TextView roleTextView;
    @BindView(R.id.taskScheduleTextView)
    TextView taskScheduleTextView;
    @BindView(R.id.startLocationTitleTextView)
    TextView startLocationTitleTextView;
    @BindView(R.id.startLocationTextView)
    TextView startLocationTextView;
    @BindView(R.id.endLocationTitleTextView)
    TextView endLocationTitleTextView;
    @BindView(R.id.endLocationTextView)
    TextView endLocationTextView;
    @BindView(R.id.taskOverdue)
    TextView taskOverdue;
    @BindView(R.id.patientTextView)
    TextView patientTextView;
    @BindView(R.id.isAcceptedLayout)
    LinearLayout isAcceptedLayout;
    @BindView(R.id.acceptButton)
    Button acceptButton;
    @BindView(R.id.cancelButton)
    Button cancelButton;

    /**
     * The viewType is the one WorkPlanAdapter gets from TimelineView.getTimeLineViewType. The
     * TimelineView reads it back from this holder when it draws its line, so nothing is set on it
     * here.
     */
    public WorkPlanViewHolder(View itemView, int viewType) {
        super(itemView);
        ButterKnife.bind(this, itemView);
    }

    /**
     * A tap anywhere on the row hands the row's task to the listener.
     */
    public void bind(final Task task, final OnItemClickListener listener) {
        itemView.setOnClickListener(view -> listener.onItemClick(task));
    }
}
