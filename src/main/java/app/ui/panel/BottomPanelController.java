/*
 * Manages a bottom-sheet control panel placed in a CoordinatorLayout. The panel is inflated on
 * first show. Its brief (collapsed) and full (expanded) views cross-fade as the sheet slides, and
 * the content view is padded so it stays above the sheet. The buttons send command strings to the
 * active playlist manager. setShown drives the lifecycle: showing inflates or reveals the panel
 * and restores the collapsed state from settings, while hiding removes the panel from layout and
 * clears the padding. A shared dragging flag, set by the sheet callback, suppresses button
 * commands while the sheet is being dragged.
 */
package app.ui.panel;

import android.content.Context;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.valsano.ppremote.App;
import com.valsano.ppremote.R;
import com.valsano.ppremote.ui.bottom_panel.BottomPanelBehavior;

public class BottomPanelController {

    public enum PanelMode {
        PP_REMOTE,
        LOCAL_PLAYLIST
    }

    /**
     * Stays null until the first setShown(true). Several methods treat a non-null value as the
     * sign that the layout exists.
     */
    private View bottomPanel;

    private Context context;
    private CoordinatorLayout coordinator;
    private View briefPanel;
    private View fullPanel;
    private View contentView;
    private BottomPanelBehavior panelBehavior;
    /**
     * The mode can be set before inflation, in which case inflatePanel applies the stored value.
     */
    private PanelMode mode = PanelMode.PP_REMOTE;
    private boolean shown = false;
    /**
     * Set to true on STATE_DRAGGING and cleared only when the sheet reaches the collapsed or
     * expanded state. Other states, such as settling, leave it unchanged.
     */
    private boolean dragging = false;

    public BottomPanelController(CoordinatorLayout coordinator, View contentView) {
        this.context = coordinator.getContext();
        this.coordinator = coordinator;
        this.contentView = contentView;
    }

    private void inflatePanel() {
        // This guard stops a second call from inflating a duplicate panel into the coordinator.
        if (bottomPanel != null) return;

        // Passing the coordinator as root attaches the panel to it, so the views below are looked
        // up through the coordinator.
        View.inflate(context, R.layout.bottom_panel, coordinator);

        bottomPanel = coordinator.findViewById(R.id.player_bottom_panel);
        // The cast requires the sheet's behavior to be a BottomPanelBehavior; any other behavior
        // throws ClassCastException.
        panelBehavior = (BottomPanelBehavior) BottomSheetBehavior.from(bottomPanel);
        if (mode == PanelMode.LOCAL_PLAYLIST) {
            // setPanelCollapsed posts its work, so the visibilities it sets run after the
            // INVISIBLE calls below and override them.
            setPanelCollapsed(true);
        }

        panelBehavior.setSwipeEnabled(mode == PanelMode.PP_REMOTE);

        briefPanel = coordinator.findViewById(R.id.brief_panel);
        briefPanel.setVisibility(View.INVISIBLE);

        fullPanel = coordinator.findViewById(R.id.full_panel);
        fullPanel.setVisibility(View.INVISIBLE);

        panelBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View view, int state) {
                switch (state) {
                    case BottomSheetBehavior.STATE_COLLAPSED:
                        // Saving the state lets syncPanelState restore it the next time the panel
                        // is shown.
                        App.getSettingsStore().setControlsPanelMinimized(true);

                        if (briefPanel.getVisibility() != View.VISIBLE) {
                            briefPanel.setVisibility(View.VISIBLE);
                        }
                        if (fullPanel.getVisibility() == View.VISIBLE) {
                            fullPanel.setVisibility(View.INVISIBLE);
                        }

                        break;
                    case BottomSheetBehavior.STATE_EXPANDED:
                        App.getSettingsStore().setControlsPanelMinimized(false);

                        if (briefPanel.getVisibility() == View.VISIBLE) {
                            briefPanel.setVisibility(View.INVISIBLE);
                        }
                        if (fullPanel.getVisibility() != View.VISIBLE) {
                            fullPanel.setVisibility(View.VISIBLE);
                        }

                        break;
                    case BottomSheetBehavior.STATE_DRAGGING:
                        dragging = true;
                        // Returning here skips the reset below, so dragging stays true until the
                        // collapsed or expanded state arrives.
                        return;
                    default:
                        return;
                }
                dragging = false;
            }

            @Override
            public void onSlide(View view, float slideOffset) {
                // Between collapsed (0) and expanded (1) the two halves cross-fade. For example,
                // at an offset of 0.25 the brief view gets alpha 0.75 and the full view gets alpha
                // 0.25.
                float briefOffset = 1.f - slideOffset;
                if (briefOffset > 0f && briefPanel.getVisibility() != View.VISIBLE) {
                    briefPanel.setVisibility(View.VISIBLE);
                }
                if (slideOffset > 0f && fullPanel.getVisibility() != View.VISIBLE) {
                    fullPanel.setVisibility(View.VISIBLE);
                }
                briefPanel.setAlpha(briefOffset);
                fullPanel.setAlpha(slideOffset);

                updatePadding(slideOffset);
            }
        });

        // Buttons given a long command also send it on a long press. Arrow up/down and volume
        // buttons use the repeat listener instead, so holding them resends the command.
        bindClick(coordinator.findViewById(R.id.btn_ok), "ok", "ok_long");
        bindRepeatClick(coordinator.findViewById(R.id.btn_up), "up");
        bindRepeatClick(coordinator.findViewById(R.id.btn_down), "down");
        bindClick(coordinator.findViewById(R.id.btn_left), "left", "left_long");
        bindClick(coordinator.findViewById(R.id.btn_right), "right", "right_long");
        bindRepeatClick(coordinator.findViewById(R.id.btn_volume_up), "volume_up");
        bindRepeatClick(coordinator.findViewById(R.id.btn_volume_up2), "volume_up");
        bindRepeatClick(coordinator.findViewById(R.id.btn_volume_down), "volume_down");
        bindRepeatClick(coordinator.findViewById(R.id.btn_volume_down2), "volume_down");
        bindClick(coordinator.findViewById(R.id.btn_mute), "volume_mute", null);
        bindClick(coordinator.findViewById(R.id.btn_mute2), "volume_mute", null);

        bindClick(coordinator.findViewById(R.id.btn_play_pause), "play_pause", null);
        bindClick(coordinator.findViewById(R.id.btn_play_pause2), "play_pause", null);
        bindClick(coordinator.findViewById(R.id.btn_stop), "stop", null);
        bindClick(coordinator.findViewById(R.id.btn_stop2), "stop", null);
        bindClick(coordinator.findViewById(R.id.btn_back), "back", "back_long");
        bindClick(coordinator.findViewById(R.id.btn_back2), "back", "back_long");
    }

    private void bindClick(View button, String cmdNormal, String cmdLong) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Commands are dropped while the sheet is being dragged.
                if (!dragging) App.getActivePlaylistManager().sendCommand(cmdNormal);
            }
        });
        if (cmdLong != null) {
            button.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (!dragging) App.getActivePlaylistManager().sendCommand(cmdLong);
                    // Returning true consumes the long press, so no normal click is sent on
                    // release.
                    return true;
                }
            });
        }
    }

    private void bindRepeatClick(View button, String cmdNormal) {
        // Holding the button fires the command at 180 ms, then 580 ms, then every 100 ms after
        // that. A quick tap fires it once, on release.
        button.setOnTouchListener(new RepeatTouchListener(400, 100, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!dragging) App.getActivePlaylistManager().sendCommand(cmdNormal);
            }
        }));
    }

    private void setPanelCollapsed(final boolean collapsed) {
        // Posted to the panel's message queue, so it runs after the current call finishes, for
        // example after inflatePanel has hidden both halves.
        bottomPanel.post(new Runnable() {
            @Override
            public void run() {
                panelBehavior.setState(collapsed ? BottomSheetBehavior.STATE_COLLAPSED :  BottomSheetBehavior.STATE_EXPANDED);
                fullPanel.setVisibility(collapsed ? View.INVISIBLE :  View.VISIBLE);
                briefPanel.setVisibility(collapsed ? View.VISIBLE :  View.INVISIBLE);
                updatePadding(collapsed ? 0.f : 1.f);
            }
        });
    }

    // Pads the content so it ends where the panel starts, between peek height and full height
    private void updatePadding(float offset) {
        // Nothing happens while the panel is hidden. shown is checked again inside the runnable
        // because a setShown(false) that runs first would otherwise have its zero padding
        // overwritten.
        if (bottomPanel != null && shown) {
            bottomPanel.post(new Runnable() {
                @Override
                public void run() {
                    if (shown) {
                        // For example, a peek height of 200 px, a panel height of 800 px and an
                        // offset of 0.5 give 200 + 600 × 0.5 = 500 px of bottom padding.
                        final float padding = panelBehavior.getPeekHeight() +
                                (bottomPanel.getHeight() - panelBehavior.getPeekHeight()) * offset;
                        if (contentView != null) {
                            contentView.setPadding(0, 0, 0, (int) padding);
                        }
                    }
                }
            });
        }
    }

    private void syncPanelState() {
        // LOCAL_PLAYLIST mode always collapses the panel, whatever the saved setting is.
        boolean collapsed = App.getSettingsStore().isControlsPanelMinimized() || mode == PanelMode.LOCAL_PLAYLIST;
        setPanelCollapsed(collapsed);
    }

    public void onDestroy() {

    }

    public void refresh() {
        // Reapplies the current visibility. When the panel is shown this re-syncs the collapsed
        // state from settings; otherwise it hides the panel again and clears the padding.
        setShown(shown);
    }
    
    public void setShown(boolean shown) {
        this.shown = shown;
        if (shown) {
            // The first show inflates the panel, and later shows only make it visible again.
            if (bottomPanel == null) {
                inflatePanel();
            } else {
                bottomPanel.setVisibility(View.VISIBLE);
            }
            syncPanelState();
        } else {
            if (bottomPanel != null) {
                // GONE rather than INVISIBLE, so the hidden panel takes no layout space.
                bottomPanel.setVisibility(View.GONE);
            }
            if (contentView != null) {
                contentView.setPadding(0, 0, 0, 0);
            }
        }
    }
    
    public void setMode(PanelMode mode) {
        this.mode = mode;
        
        // Before inflation only the field is updated, and inflatePanel reads it later.
        if (panelBehavior != null) {
            if (mode == PanelMode.LOCAL_PLAYLIST) {
                setPanelCollapsed(true);
            }
            // Swiping is enabled only in PP_REMOTE mode.
            panelBehavior.setSwipeEnabled(mode == PanelMode.PP_REMOTE);
        }
    }
}
