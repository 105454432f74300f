/*
 * Maps an icon name to the one-character string that stands for that icon in an icon font, using
 * one static method that keeps no state. The method walks a single long if/else-if chain of exact,
 * case-sensitive string comparisons. It returns the literal from the first branch whose key equals
 * the input, and falls out of the chain to return null when no key matches. Nothing is cached or
 * shared, so calls need no setup, can come in any order, and give the same answer for the same
 * input every time.
 */
package com.jalvivia.yards.ui.fonts;

/**
 * Holds only the static lookup, with no instance fields or declared constructors, so an instance
 * adds nothing and callers use the static method directly.
 */
public class FontMapping
{
    // Returns the icon font glyph for the given icon name, or null if the name is unknown.
    public static String apply(String name)
    {
        // Each test puts the literal on the left, so equals is called on the literal and a null
        // name yields false rather than throwing; a null input therefore passes every branch and
        // reaches the final return null. Matching is exact, so "Icon-music" or "icon-music " with
        // a trailing space matches nothing and also gives null.
        if("icon-music-outline".equals(name))
        {
            // Each return value is a single escaped char, so the result has length 1 and can be
            // placed straight into a label's text. The value is a compile-time literal, so
            // repeated calls hand back the same interned String instance.
            return "\uE800";
        }
        else if("icon-music".equals(name))
        {
            return "\uE801";
        }
        else if("icon-search-outline".equals(name))
        {
            return "\uE802";
        }
        else if("icon-search".equals(name))
        {
            return "\uE803";
        }
        else if("icon-mail".equals(name))
        {
            return "\uE804";
        }
        else if("icon-heart".equals(name))
        {
            return "\uE805";
        }
        else if("icon-heart-filled".equals(name))
        {
            return "\uE806";
        }
        else if("icon-star".equals(name))
        {
            return "\uE807";
        }
        else if("icon-star-filled".equals(name))
        {
            return "\uE808";
        }
        else if("icon-user-outline".equals(name))
        {
            return "\uE809";
        }
        else if("icon-user".equals(name))
        {
            return "\uE80A";
        }
        else if("icon-users-outline".equals(name))
        {
            return "\uE80B";
        }
        else if("icon-users".equals(name))
        {
            return "\uE80C";
        }
        else if("icon-user-add-outline".equals(name))
        {
            return "\uE80D";
        }
        else if("icon-user-add".equals(name))
        {
            return "\uE80E";
        }
        else if("icon-user-delete-outline".equals(name))
        {
            return "\uE80F";
        }
        else if("icon-user-delete".equals(name))
        {
            return "\uE810";
        }
        else if("icon-video".equals(name))
        {
            return "\uE811";
        }
        else if("icon-videocam-outline".equals(name))
        {
            return "\uE812";
        }
        else if("icon-videocam".equals(name))
        {
            return "\uE813";
        }
        else if("icon-picture-outline".equals(name))
        {
            return "\uE814";
        }
        else if("icon-picture".equals(name))
        {
            return "\uE815";
        }
        else if("icon-camera-outline".equals(name))
        {
            return "\uE816";
        }
        else if("icon-camera".equals(name))
        {
            return "\uE817";
        }
        else if("icon-th-outline".equals(name))
        {
            return "\uE818";
        }
        else if("icon-th".equals(name))
        {
            return "\uE819";
        }
        else if("icon-th-large-outline".equals(name))
        {
            return "\uE81A";
        }
        else if("icon-th-large".equals(name))
        {
            return "\uE81B";
        }
        else if("icon-th-list-outline".equals(name))
        {
            return "\uE81C";
        }
        else if("icon-th-list".equals(name))
        {
            return "\uE81D";
        }
        else if("icon-ok-outline".equals(name))
        {
            return "\uE81E";
        }
        else if("icon-ok".equals(name))
        {
            return "\uE81F";
        }
        else if("icon-cancel-outline".equals(name))
        {
            return "\uE820";
        }
        else if("icon-cancel".equals(name))
        {
            return "\uE821";
        }
        else if("icon-cancel-alt".equals(name))
        {
            return "\uE822";
        }
        else if("icon-cancel-alt-filled".equals(name))
        {
            return "\uE823";
        }
        else if("icon-cancel-circled-outline".equals(name))
        {
            return "\uE824";
        }
        else if("icon-cancel-circled".equals(name))
        {
            return "\uE825";
        }
        else if("icon-plus-outline".equals(name))
        {
            return "\uE826";
        }
        else if("icon-plus".equals(name))
        {
            return "\uE827";
        }
        else if("icon-minus-outline".equals(name))
        {
            return "\uE828";
        }
        else if("icon-minus".equals(name))
        {
            return "\uE829";
        }
        else if("icon-divide-outline".equals(name))
        {
            return "\uE82A";
        }
        else if("icon-divide".equals(name))
        {
            return "\uE82B";
        }
        else if("icon-eq-outline".equals(name))
        {
            return "\uE82C";
        }
        else if("icon-eq".equals(name))
        {
            return "\uE82D";
        }
        else if("icon-info-outline".equals(name))
        {
            return "\uE82E";
        }
        else if("icon-info".equals(name))
        {
            return "\uE82F";
        }
        else if("icon-home-outline".equals(name))
        {
            return "\uE830";
        }
        else if("icon-home".equals(name))
        {
            return "\uE831";
        }
        else if("icon-link-outline".equals(name))
        {
            return "\uE832";
        }
        else if("icon-link".equals(name))
        {
            return "\uE833";
        }
        else if("icon-attach-outline".equals(name))
        {
            return "\uE834";
        }
        else if("icon-attach".equals(name))
        {
            return "\uE835";
        }
        else if("icon-lock".equals(name))
        {
            return "\uE836";
        }
        else if("icon-lock-filled".equals(name))
        {
            return "\uE837";
        }
        else if("icon-lock-open".equals(name))
        {
            return "\uE838";
        }
        else if("icon-lock-open-filled".equals(name))
        {
            return "\uE839";
        }
        else if("icon-pin-outline".equals(name))
        {
            return "\uE83A";
        }
        else if("icon-pin".equals(name))
        {
            return "\uE83B";
        }
        else if("icon-eye-outline".equals(name))
        {
            return "\uE83C";
        }
        else if("icon-eye".equals(name))
        {
            return "\uE83D";
        }
        else if("icon-tag".equals(name))
        {
            return "\uE83E";
        }
        else if("icon-tags".equals(name))
        {
            return "\uE83F";
        }
        else if("icon-bookmark".equals(name))
        {
            return "\uE840";
        }
        else if("icon-flag".equals(name))
        {
            return "\uE841";
        }
        else if("icon-flag-filled".equals(name))
        {
            return "\uE842";
        }
        else if("icon-thumbs-up".equals(name))
        {
            return "\uE843";
        }
        else if("icon-thumbs-down".equals(name))
        {
            return "\uE844";
        }
        else if("icon-download-outline".equals(name))
        {
            return "\uE845";
        }
        else if("icon-download".equals(name))
        {
            return "\uE846";
        }
        else if("icon-upload-outline".equals(name))
        {
            return "\uE847";
        }
        else if("icon-upload".equals(name))
        {
            return "\uE848";
        }
        else if("icon-upload-cloud-outline".equals(name))
        {
            return "\uE849";
        }
        else if("icon-upload-cloud".equals(name))
        {
            return "\uE84A";
        }
        else if("icon-reply-outline".equals(name))
        {
            return "\uE84B";
        }
        else if("icon-reply".equals(name))
        {
            return "\uE84C";
        }
        else if("icon-forward-outline".equals(name))
        {
            return "\uE84D";
        }
        else if("icon-forward".equals(name))
        {
            return "\uE84E";
        }
        else if("icon-code-outline".equals(name))
        {
            return "\uE84F";
        }
        else if("icon-code".equals(name))
        {
            return "\uE850";
        }
        else if("icon-export-outline".equals(name))
        {
            return "\uE851";
        }
        else if("icon-export".equals(name))
        {
            return "\uE852";
        }
        else if("icon-pencil".equals(name))
        {
            return "\uE853";
        }
        else if("icon-pen".equals(name))
        {
            return "\uE854";
        }
        else if("icon-feather".equals(name))
        {
            return "\uE855";
        }
        else if("icon-edit".equals(name))
        {
            return "\uE856";
        }
        else if("icon-print".equals(name))
        {
            return "\uE857";
        }
        else if("icon-comment".equals(name))
        {
            return "\uE858";
        }
        else if("icon-chat".equals(name))
        {
            return "\uE859";
        }
        else if("icon-chat-alt".equals(name))
        {
            return "\uE85A";
        }
        else if("icon-bell".equals(name))
        {
            return "\uE85B";
        }
        else if("icon-attention".equals(name))
        {
            return "\uE85C";
        }
        else if("icon-attention-filled".equals(name))
        {
            return "\uE85D";
        }
        else if("icon-warning-empty".equals(name))
        {
            return "\uE85E";
        }
        else if("icon-warning".equals(name))
        {
            return "\uE85F";
        }
        else if("icon-contacts".equals(name))
        {
            return "\uE860";
        }
        else if("icon-vcard".equals(name))
        {
            return "\uE861";
        }
        else if("icon-address".equals(name))
        {
            return "\uE862";
        }
        else if("icon-location-outline".equals(name))
        {
            return "\uE863";
        }
        else if("icon-location".equals(name))
        {
            return "\uE864";
        }
        else if("icon-map".equals(name))
        {
            return "\uE865";
        }
        else if("icon-direction-outline".equals(name))
        {
            return "\uE866";
        }
        else if("icon-direction".equals(name))
        {
            return "\uE867";
        }
        else if("icon-compass".equals(name))
        {
            return "\uE868";
        }
        else if("icon-trash".equals(name))
        {
            return "\uE869";
        }
        else if("icon-doc".equals(name))
        {
            return "\uE86A";
        }
        else if("icon-doc-text".equals(name))
        {
            return "\uE86B";
        }
        else if("icon-doc-add".equals(name))
        {
            return "\uE86C";
        }
        else if("icon-doc-remove".equals(name))
        {
            return "\uE86D";
        }
        else if("icon-news".equals(name))
        {
            return "\uE86E";
        }
        else if("icon-folder".equals(name))
        {
            return "\uE86F";
        }
        else if("icon-folder-add".equals(name))
        {
            return "\uE870";
        }
        else if("icon-folder-delete".equals(name))
        {
            return "\uE871";
        }
        else if("icon-archive".equals(name))
        {
            return "\uE872";
        }
        else if("icon-box".equals(name))
        {
            return "\uE873";
        }
        else if("icon-rss-outline".equals(name))
        {
            return "\uE874";
        }
        else if("icon-rss".equals(name))
        {
            return "\uE875";
        }
        else if("icon-phone-outline".equals(name))
        {
            return "\uE876";
        }
        else if("icon-phone".equals(name))
        {
            return "\uE877";
        }
        else if("icon-menu-outline".equals(name))
        {
            return "\uE878";
        }
        else if("icon-menu".equals(name))
        {
            return "\uE879";
        }
        else if("icon-cog-outline".equals(name))
        {
            return "\uE87A";
        }
        else if("icon-cog".equals(name))
        {
            return "\uE87B";
        }
        else if("icon-wrench-outline".equals(name))
        {
            return "\uE87C";
        }
        else if("icon-wrench".equals(name))
        {
            return "\uE87D";
        }
        else if("icon-basket".equals(name))
        {
            return "\uE87E";
        }
        else if("icon-calendar-outlilne".equals(name))
        {
            return "\uE87F";
        }
        else if("icon-calendar".equals(name))
        {
            return "\uE880";
        }
        else if("icon-mic-outline".equals(name))
        {
            return "\uE881";
        }
        else if("icon-mic".equals(name))
        {
            return "\uE882";
        }
        else if("icon-volume-off".equals(name))
        {
            return "\uE883";
        }
        else if("icon-volume-low".equals(name))
        {
            return "\uE884";
        }
        else if("icon-volume-middle".equals(name))
        {
            return "\uE885";
        }
        else if("icon-volume-high".equals(name))
        {
            // The chain is tested top to bottom, so a lookup costs more the further down its key
            // sits. A name near the end is compared against every earlier literal first, and an
            // unknown name or null is compared against all of them before null comes back. A
            // caller drawing the same icon repeatedly can keep the returned string instead of
            // looking it up again.
            return "\uE886";
        }
        else if("icon-headphones".equals(name))
        {
            return "\uE887";
        }
        else if("icon-clock".equals(name))
        {
            return "\uE888";
        }
        else if("icon-wristwatch".equals(name))
        {
            return "\uE889";
        }
        else if("icon-stopwatch".equals(name))
        {
            return "\uE88A";
        }
        else if("icon-lightbulb".equals(name))
        {
            return "\uE88B";
        }
        else if("icon-block-outline".equals(name))
        {
            return "\uE88C";
        }
        else if("icon-block".equals(name))
        {
            return "\uE88D";
        }
        else if("icon-resize-full-outline".equals(name))
        {
            return "\uE88E";
        }
        else if("icon-resize-full".equals(name))
        {
            return "\uE88F";
        }
        else if("icon-resize-normal-outline".equals(name))
        {
            return "\uE890";
        }
        else if("icon-resize-normal".equals(name))
        {
            return "\uE891";
        }
        else if("icon-move-outline".equals(name))
        {
            return "\uE892";
        }
        else if("icon-move".equals(name))
        {
            return "\uE893";
        }
        else if("icon-popup".equals(name))
        {
            return "\uE894";
        }
        else if("icon-zoom-in-outline".equals(name))
        {
            return "\uE895";
        }
        else if("icon-zoom-in".equals(name))
        {
            return "\uE896";
        }
        else if("icon-zoom-out-outline".equals(name))
        {
            return "\uE897";
        }
        else if("icon-zoom-out".equals(name))
        {
            return "\uE898";
        }
        else if("icon-popup-1".equals(name))
        {
            return "\uE899";
        }
        else if("icon-left-open-outline".equals(name))
        {
            return "\uE89A";
        }
        else if("icon-left-open".equals(name))
        {
            return "\uE89B";
        }
        else if("icon-right-open-outline".equals(name))
        {
            return "\uE89C";
        }
        else if("icon-right-open".equals(name))
        {
            return "\uE89D";
        }
        else if("icon-down".equals(name))
        {
            return "\uE89E";
        }
        else if("icon-left".equals(name))
        {
            return "\uE89F";
        }
        else if("icon-right".equals(name))
        {
            return "\uE8A0";
        }
        else if("icon-up".equals(name))
        {
            return "\uE8A1";
        }
        else if("icon-down-outline".equals(name))
        {
            return "\uE8A2";
        }
        else if("icon-left-outline".equals(name))
        {
            return "\uE8A3";
        }
        else if("icon-right-outline".equals(name))
        {
            return "\uE8A4";
        }
        else if("icon-up-outline".equals(name))
        {
            return "\uE8A5";
        }
        else if("icon-down-small".equals(name))
        {
            return "\uE8A6";
        }
        else if("icon-left-small".equals(name))
        {
            return "\uE8A7";
        }
        else if("icon-right-small".equals(name))
        {
            return "\uE8A8";
        }
        else if("icon-up-small".equals(name))
        {
            return "\uE8A9";
        }
        else if("icon-cw-outline".equals(name))
        {
            return "\uE8AA";
        }
        else if("icon-cw".equals(name))
        {
            return "\uE8AB";
        }
        else if("icon-arrows-cw-outline".equals(name))
        {
            return "\uE8AC";
        }
        else if("icon-arrows-cw".equals(name))
        {
            return "\uE8AD";
        }
        else if("icon-loop-outline".equals(name))
        {
            return "\uE8AE";
        }
        else if("icon-loop".equals(name))
        {
            return "\uE8AF";
        }
        else if("icon-loop-alt-outline".equals(name))
        {
            return "\uE8B0";
        }
        else if("icon-loop-alt".equals(name))
        {
            return "\uE8B1";
        }
        else if("icon-shuffle".equals(name))
        {
            return "\uE8B2";
        }
        else if("icon-play-outline".equals(name))
        {
            return "\uE8B3";
        }
        else if("icon-play".equals(name))
        {
            return "\uE8B4";
        }
        else if("icon-stop-outline".equals(name))
        {
            return "\uE8B5";
        }
        else if("icon-stop".equals(name))
        {
            return "\uE8B6";
        }
        else if("icon-pause-outline".equals(name))
        {
            return "\uE8B7";
        }
        else if("icon-pause".equals(name))
        {
            return "\uE8B8";
        }
        else if("icon-fast-fw-outline".equals(name))
        {
            return "\uE8B9";
        }
        else if("icon-fast-fw".equals(name))
        {
            return "\uE8BA";
        }
        else if("icon-rewind-outline".equals(name))
        {
            return "\uE8BB";
        }
        else if("icon-rewind".equals(name))
        {
            return "\uE8BC";
        }
        else if("icon-record-outline".equals(name))
        {
            return "\uE8BD";
        }
        else if("icon-record".equals(name))
        {
            return "\uE8BE";
        }
        else if("icon-eject-outline".equals(name))
        {
            return "\uE8BF";
        }
        else if("icon-eject".equals(name))
        {
            return "\uE8C0";
        }
        else if("icon-eject-alt-outline".equals(name))
        {
            return "\uE8C1";
        }
        else if("icon-eject-alt".equals(name))
        {
            return "\uE8C2";
        }
        else if("icon-bat1".equals(name))
        {
            return "\uE8C3";
        }
        else if("icon-bat2".equals(name))
        {
            return "\uE8C4";
        }
        else if("icon-bat3".equals(name))
        {
            return "\uE8C5";
        }
        else if("icon-bat4".equals(name))
        {
            return "\uE8C6";
        }
        else if("icon-bat-charge".equals(name))
        {
            return "\uE8C7";
        }
        else if("icon-plug".equals(name))
        {
            return "\uE8C8";
        }
        else if("icon-target-outline".equals(name))
        {
            return "\uE8C9";
        }
        else if("icon-target".equals(name))
        {
            return "\uE8CA";
        }
        else if("icon-wifi-outline".equals(name))
        {
            return "\uE8CB";
        }
        else if("icon-wifi".equals(name))
        {
            return "\uE8CC";
        }
        else if("icon-desktop".equals(name))
        {
            return "\uE8CD";
        }
        else if("icon-laptop".equals(name))
        {
            return "\uE8CE";
        }
        else if("icon-tablet".equals(name))
        {
            return "\uE8CF";
        }
        else if("icon-mobile".equals(name))
        {
            return "\uE8D0";
        }
        else if("icon-contrast".equals(name))
        {
            return "\uE8D1";
        }
        else if("icon-globe-outline".equals(name))
        {
            return "\uE8D2";
        }
        else if("icon-globe".equals(name))
        {
            return "\uE8D3";
        }
        else if("icon-globe-alt-outline".equals(name))
        {
            return "\uE8D4";
        }
        else if("icon-globe-alt".equals(name))
        {
            return "\uE8D5";
        }
        else if("icon-sun".equals(name))
        {
            return "\uE8D6";
        }
        else if("icon-sun-filled".equals(name))
        {
            return "\uE8D7";
        }
        else if("icon-cloud".equals(name))
        {
            return "\uE8D8";
        }
        else if("icon-flash-outline".equals(name))
        {
            return "\uE8D9";
        }
        else if("icon-flash".equals(name))
        {
            return "\uE8DA";
        }
        else if("icon-moon".equals(name))
        {
            return "\uE8DB";
        }
        else if("icon-waves-outline".equals(name))
        {
            return "\uE8DC";
        }
        else if("icon-waves".equals(name))
        {
            return "\uE8DD";
        }
        else if("icon-rain".equals(name))
        {
            return "\uE8DE";
        }
        else if("icon-cloud-sun".equals(name))
        {
            return "\uE8DF";
        }
        else if("icon-drizzle".equals(name))
        {
            return "\uE8E0";
        }
        else if("icon-snow".equals(name))
        {
            return "\uE8E1";
        }
        else if("icon-cloud-flash".equals(name))
        {
            return "\uE8E2";
        }
        else if("icon-cloud-wind".equals(name))
        {
            return "\uE8E3";
        }
        else if("icon-wind".equals(name))
        {
            return "\uE8E4";
        }
        else if("icon-plane-outline".equals(name))
        {
            return "\uE8E5";
        }
        else if("icon-plane".equals(name))
        {
            return "\uE8E6";
        }
        else if("icon-leaf".equals(name))
        {
            return "\uE8E7";
        }
        else if("icon-lifebuoy".equals(name))
        {
            return "\uE8E8";
        }
        else if("icon-briefcase".equals(name))
        {
            return "\uE8E9";
        }
        else if("icon-brush".equals(name))
        {
            return "\uE8EA";
        }
        else if("icon-pipette".equals(name))
        {
            return "\uE8EB";
        }
        else if("icon-power-outline".equals(name))
        {
            return "\uE8EC";
        }
        else if("icon-power".equals(name))
        {
            return "\uE8ED";
        }
        else if("icon-check-outline".equals(name))
        {
            return "\uE8EE";
        }
        else if("icon-check".equals(name))
        {
            return "\uE8EF";
        }
        else if("icon-gift".equals(name))
        {
            return "\uE8F0";
        }
        else if("icon-temperatire".equals(name))
        {
            return "\uE8F1";
        }
        else if("icon-chart-outline".equals(name))
        {
            return "\uE8F2";
        }
        else if("icon-chart".equals(name))
        {
            return "\uE8F3";
        }
        else if("icon-chart-alt-outline".equals(name))
        {
            return "\uE8F4";
        }
        else if("icon-chart-alt".equals(name))
        {
            return "\uE8F5";
        }
        else if("icon-chart-bar-outline".equals(name))
        {
            return "\uE8F6";
        }
        else if("icon-chart-bar".equals(name))
        {
            return "\uE8F7";
        }
        else if("icon-chart-pie-outline".equals(name))
        {
            return "\uE8F8";
        }
        else if("icon-chart-pie".equals(name))
        {
            return "\uE8F9";
        }
        else if("icon-ticket".equals(name))
        {
            return "\uE8FA";
        }
        else if("icon-credit-card".equals(name))
        {
            return "\uE8FB";
        }
        else if("icon-clipboard".equals(name))
        {
            return "\uE8FC";
        }
        else if("icon-database".equals(name))
        {
            return "\uE8FD";
        }
        else if("icon-key-outline".equals(name))
        {
            return "\uE8FE";
        }
        else if("icon-key".equals(name))
        {
            return "\uE8FF";
        }
        else if("icon-flow-split".equals(name))
        {
            return "\uE900";
        }
        else if("icon-flow-merge".equals(name))
        {
            return "\uE901";
        }
        else if("icon-flow-parallel".equals(name))
        {
            return "\uE902";
        }
        else if("icon-flow-cross".equals(name))
        {
            return "\uE903";
        }
        else if("icon-certificate-outline".equals(name))
        {
            return "\uE904";
        }
        else if("icon-certificate".equals(name))
        {
            return "\uE905";
        }
        else if("icon-scissors-outline".equals(name))
        {
            return "\uE906";
        }
        else if("icon-scissors".equals(name))
        {
            return "\uE907";
        }
        else if("icon-flask".equals(name))
        {
            return "\uE908";
        }
        else if("icon-wine".equals(name))
        {
            return "\uE909";
        }
        else if("icon-coffee".equals(name))
        {
            return "\uE90A";
        }
        else if("icon-beer".equals(name))
        {
            return "\uE90B";
        }
        else if("icon-anchor-outline".equals(name))
        {
            return "\uE90C";
        }
        else if("icon-anchor".equals(name))
        {
            return "\uE90D";
        }
        else if("icon-puzzle-outline".equals(name))
        {
            return "\uE90E";
        }
        else if("icon-puzzle".equals(name))
        {
            return "\uE90F";
        }
        else if("icon-tree".equals(name))
        {
            return "\uE910";
        }
        else if("icon-calculator".equals(name))
        {
            return "\uE911";
        }
        else if("icon-infinity-outline".equals(name))
        {
            return "\uE912";
        }
        else if("icon-infinity".equals(name))
        {
            return "\uE913";
        }
        else if("icon-pi-outline".equals(name))
        {
            return "\uE914";
        }
        else if("icon-pi".equals(name))
        {
            return "\uE915";
        }
        else if("icon-at".equals(name))
        {
            return "\uE916";
        }
        else if("icon-at-circled".equals(name))
        {
            return "\uE917";
        }
        else if("icon-looped-square-outline".equals(name))
        {
            return "\uE918";
        }
        else if("icon-looped-square-interest".equals(name))
        {
            return "\uE919";
        }
        else if("icon-sort-alphabet-outline".equals(name))
        {
            return "\uE91A";
        }
        else if("icon-sort-alphabet".equals(name))
        {
            return "\uE91B";
        }
        else if("icon-sort-numeric-outline".equals(name))
        {
            return "\uE91C";
        }
        else if("icon-sort-numeric".equals(name))
        {
            return "\uE91D";
        }
        else if("icon-dribbble-circled".equals(name))
        {
            return "\uE91E";
        }
        else if("icon-dribbble".equals(name))
        {
            return "\uE91F";
        }
        else if("icon-flickr-circled".equals(name))
        {
            return "\uE922";
        }
        else if("icon-flickr".equals(name))
        {
            return "\uE923";
        }
        else if("icon-leaf-1".equals(name))
        {
            return "\uE92C";
        }
        else if("icon-water".equals(name))
        {
            return "\uE92D";
        }
        else if("icon-droplet".equals(name))
        {
            return "\uE92E";
        }
        else if("icon-air".equals(name))
        {
            return "\uE92F";
        }
        else if("icon-flash-1".equals(name))
        {
            return "\uE930";
        }
        else if("icon-traffic-cone".equals(name))
        {
            return "\uE931";
        }
        else if("icon-map-1".equals(name))
        {
            return "\uE932";
        }
        else if("icon-feather-1".equals(name))
        {
            return "\uE933";
        }
        else if("icon-trash-1".equals(name))
        {
            return "\uE934";
        }
        else if("icon-lock-1".equals(name))
        {
            return "\uE935";
        }
        else if("icon-lock-open-1".equals(name))
        {
            return "\uE936";
        }
        else if("icon-tag-1".equals(name))
        {
            return "\uE937";
        }
        else if("icon-cancel-1".equals(name))
        {
            return "\uE938";
        }
        else if("icon-check-1".equals(name))
        {
            return "\uE939";
        }
        else if("icon-lamp".equals(name))
        {
            return "\uE93A";
        }
        else if("icon-chart-line".equals(name))
        {
            return "\uE93B";
        }
        else if("icon-home-1".equals(name))
        {
            return "\uE93C";
        }
        else if("icon-truck".equals(name))
        {
            return "\uE93D";
        }
        else if("icon-picture-1".equals(name))
        {
            return "\uE93E";
        }
        else if("icon-tree-2".equals(name))
        {
            return "\uE93F";
        }
        else if("icon-tree-3".equals(name))
        {
            return "\uE940";
        }
        else if("icon-garden".equals(name))
        {
            return "\uE941";
        }
        else if("icon-guidedog".equals(name))
        {
            return "\uE942";
        }
        else if("icon-school".equals(name))
        {
            return "\uE943";
        }
        else if("icon-trash-2".equals(name))
        {
            return "\uE944";
        }
        else if("icon-trash-3".equals(name))
        {
            return "\uE945";
        }
        else if("icon-leaf-2".equals(name))
        {
            return "\uE946";
        }
        else if("icon-basketball".equals(name))
        {
            return "\uE947";
        }
        else if("icon-lightbulb-1".equals(name))
        {
            return "\uE948";
        }
        else if("icon-bench".equals(name))
        {
            return "\uE949";
        }
        else if("icon-bush".equals(name))
        {
            return "\uE94A";
        }
        else if("icon-fountain".equals(name))
        {
            return "\uE94B";
        }
        else if("icon-greenwall".equals(name))
        {
            return "\uE94C";
        }
        else if("icon-lep".equals(name))
        {
            return "\uE94D";
        }
        else if("icon-manhole".equals(name))
        {
            return "\uE94E";
        }
        else if("icon-pandus".equals(name))
        {
            return "\uE94F";
        }
        else if("icon-si-glyph-sign-road-2".equals(name))
        {
            // Keys with the "icon-si-glyph-" prefix must be passed with the whole prefix. A
            // shortened form such as "icon-car" has no branch and returns null.
            return "\uE950";
        }
        else if("icon-si-glyph-tent-1".equals(name))
        {
            return "\uE951";
        }
        else if("icon-si-glyph-tent-camp".equals(name))
        {
            return "\uE952";
        }
        else if("icon-si-glyph-trees".equals(name))
        {
            return "\uE953";
        }
        else if("icon-swings".equals(name))
        {
            return "\uE954";
        }
        else if("icon-table".equals(name))
        {
            return "\uE955";
        }
        else if("icon-pergola".equals(name))
        {
            return "\uE956";
        }
        else if("icon-sculpture".equals(name))
        {
            return "\uE957";
        }
        else if("icon-si-glyph-bank".equals(name))
        {
            return "\uE958";
        }
        else if("icon-si-glyph-barrier".equals(name))
        {
            return "\uE959";
        }
        else if("icon-si-glyph-basketball".equals(name))
        {
            return "\uE95A";
        }
        else if("icon-si-glyph-camera".equals(name))
        {
            return "\uE95B";
        }
        else if("icon-si-glyph-camera-projector".equals(name))
        {
            return "\uE95C";
        }
        else if("icon-si-glyph-camera-security".equals(name))
        {
            return "\uE95D";
        }
        else if("icon-si-glyph-car".equals(name))
        {
            return "\uE95E";
        }
        else if("icon-si-glyph-car-garage".equals(name))
        {
            return "\uE95F";
        }
        else if("icon-si-glyph-shower".equals(name))
        {
            return "\uE960";
        }
        else if("icon-si-glyph-sign-board".equals(name))
        {
            return "\uE961";
        }
        else if("icon-lightbulb-2".equals(name))
        {
            return "\uF0EB";
        }
        else if("icon-bank".equals(name))
        {
            return "\uF19C";
        }
        else if("icon-child".equals(name))
        {
            return "\uF1AE";
        }
        else if("icon-cab".equals(name))
        {
            return "\uF1B9";
        }
        else if("icon-tree-1".equals(name))
        {
            return "\uF1BB";
        }
        else if("icon-bus".equals(name))
        {
            return "\uF207";
        }
        else if("icon-snowflake-o".equals(name))
        {
            return "\uF2DC";
        }

        // Reached for null and for any string that equals none of the keys, including case or
        // spacing variants of a real key. Callers must check for null before using the result:
        // calling length() on it throws, and concatenating it inserts the text "null".
        return null;
    }
}
