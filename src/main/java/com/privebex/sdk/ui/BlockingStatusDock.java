/*
 * Builds a horizontal capsule with two status rows, network and server, each a
 * ConnectivityStatusBeacon beside a text label, with a thin vertical divider between them. The
 * constructor builds both rows and keeps the beacons and rows as fields. It ends by calling
 * setStatus with UNKNOWN for both, so the beacons and accessibility descriptions are set before
 * any real status arrives. Each later setStatus call normalizes both strings, passes them to the
 * matching beacon and picks one of three description keys for each row.
 */
package com.privebex.sdk.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 阻断浮层共享的底部状态 dock：白底胶囊，网络/服务各自一个状态小圆点，竖线分割。
 */
final class BlockingStatusDock extends LinearLayout {

    private static final int DOCK_FILL = 0xB8FFFFFF;
    private static final int DOCK_BORDER = 0xD9FFFFFF;
    private static final int DOCK_TEXT = 0xFF64748B;

    /**
     * The beacons are kept so setStatus can update them after construction, and the pills are kept
     * so their content descriptions can be rewritten on each status change.
     */
    private final ConnectivityStatusBeacon networkBeacon;
    private final ConnectivityStatusBeacon serverBeacon;
    private final LinearLayout networkPill;
    private final LinearLayout serverPill;

    BlockingStatusDock(Context context, PanelMetrics metrics) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        setPadding(
                metrics.space(18.0f),
                metrics.space(7.0f),
                metrics.space(18.0f),
                metrics.space(7.0f));
        setBackground(capsuleBackground(context, metrics));
        setElevation(UiMetrics.dp(context, 4));

        networkBeacon = new ConnectivityStatusBeacon(context, metrics);
        networkPill = buildPill(context, metrics, "chsdk_status_network", networkBeacon);

        serverBeacon = new ConnectivityStatusBeacon(context, metrics);
        serverPill = buildPill(context, metrics, "chsdk_status_server", serverBeacon);

        // The order of addView fixes the order on screen from left to right: network, divider,
        // server. The server pill's margin adds to the divider's own side margins.
        addView(networkPill, wrapParams(0, 0));
        addView(buildDivider(context, metrics), dividerParams(context, metrics));
        addView(serverPill, wrapParams(metrics.space(14.0f), 0));

        // Without this call, the beacons and content descriptions would stay unset until the first
        // real status update.
        setStatus(AppConnectivityStatus.UNKNOWN, AppConnectivityStatus.UNKNOWN);
    }

    void setStatus(String networkStatus, String serverStatus) {
        String network = AppConnectivityStatus.normalize(networkStatus);
        String server = AppConnectivityStatus.normalize(serverStatus);
        networkBeacon.setStatus(network);
        serverBeacon.setStatus(server);
        // The key is chosen in order: isUp is checked first, then isDown, and any other normalized
        // value falls through to the "unknown" key.
        UiMetrics.contentDescription(
                networkPill,
                getContext(),
                AppConnectivityStatus.isUp(network)
                        ? "chsdk_cd_network_connected"
                        : AppConnectivityStatus.isDown(network)
                        ? "chsdk_cd_network_offline"
                        : "chsdk_cd_network_unknown");
        UiMetrics.contentDescription(
                serverPill,
                getContext(),
                AppConnectivityStatus.isUp(server)
                        ? "chsdk_cd_server_connected"
                        : AppConnectivityStatus.isDown(server)
                        ? "chsdk_cd_server_offline"
                        : "chsdk_cd_server_unknown");
    }

    private static GradientDrawable capsuleBackground(Context context, PanelMetrics metrics) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(DOCK_FILL);
        // A 999dp radius is far larger than the capsule's height, so both ends draw as full
        // half-circles whatever the padding and text size turn out to be.
        drawable.setCornerRadius(UiMetrics.dp(context, 999));
        drawable.setStroke(1, DOCK_BORDER);
        return drawable;
    }

    private LinearLayout buildPill(Context context, PanelMetrics metrics, String titleKey, ConnectivityStatusBeacon beacon) {
        LinearLayout pill = new LinearLayout(context);
        pill.setOrientation(HORIZONTAL);
        pill.setGravity(Gravity.CENTER_VERTICAL);
        pill.setPadding(metrics.space(4.0f), metrics.space(2.0f), metrics.space(4.0f), metrics.space(2.0f));

        // The beacon is a square whose side comes from the panel's spacing scale, so it grows and
        // shrinks with the other spacing.
        int iconSize = UiMetrics.dp(context, metrics.space(10.0f));
        pill.addView(beacon, new LayoutParams(iconSize, iconSize));

        TextView label = new TextView(context);
        label.setText(StringsOverride.resolve(context, titleKey));
        label.setTextColor(DOCK_TEXT);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, metrics.text(12.0f));
        label.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        label.setLetterSpacing(0.01f);
        label.setIncludeFontPadding(false);
        label.setSingleLine(true);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Only a left margin is set, which puts a gap between the dot and its label and none after
        // the label.
        textParams.setMargins(metrics.space(7.0f), 0, 0, 0);
        pill.addView(label, textParams);
        return pill;
    }

    private static View buildDivider(Context context, PanelMetrics metrics) {
        View divider = new View(context);
        // The divider is only a coloured view. Its 1-pixel width and its height come from
        // dividerParams.
        divider.setBackgroundColor(0x5994A3B8);
        return divider;
    }

    private static LayoutParams wrapParams(int left, int right) {
        LayoutParams params = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        params.setMargins(left, 0, right, 0);
        return params;
    }

    private static LayoutParams dividerParams(Context context, PanelMetrics metrics) {
        // The width is a fixed 1 pixel, not dp, so the line stays hairline-thin on every screen
        // density. The height follows the spacing scale.
        LayoutParams params = new LayoutParams(1, UiMetrics.dp(context, metrics.space(12.0f)));
        int margin = metrics.space(14.0f);
        params.setMargins(margin, 0, margin, 0);
        return params;
    }
}
