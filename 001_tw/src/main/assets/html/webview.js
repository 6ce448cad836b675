/*
 * The reader's page script. BaseNovelContentFrag builds each chapter page with this file last
 * (after jQuery, kept as jQ, and the lazyload/scrollstop plug-ins); the app calls the weakapp_*
 * functions below through WebView.evaluateJavascript (BaseNovelContentFrag, FontSettingsPickerDialogFrag)
 * and from the links and selectors it builds. Spoken lines are <a class='tts' tl='N' name='rl_N'>,
 * floors are anchors named post_N.
 */

// Images waiting for their address (data-lazysrc, set for e-book pictures) load near the window.
jQ(function () {
    jQ('img[data-lazysrc]').lazyload({ data_attribute: 'lazysrc', threshold: 200 });
});

// The element named by '#name' (an id or an anchor name), or null.
function weakapp_find(hash) {
    var name = hash.charAt(0) === '#' ? hash.substring(1) : hash;
    return document.getElementById(name) || document.getElementsByName(name)[0] || null;
}

// Goes to a floor or a spoken line and marks the line being read; a name that no anchor has
// ('#rl_x', '#post_x') only clears the mark. A line already in the window is not scrolled to.
function weakapp_goto_floor(hash) {
    jQ('a.tts.reading').removeClass('reading');
    var el = weakapp_find(hash);
    if (!el) {
        return false;
    }
    if (jQ(el).hasClass('tts')) {
        jQ(el).addClass('reading');
        var r = el.getBoundingClientRect();
        if (r.top >= 0 && r.bottom <= window.innerHeight) {
            return true;
        }
    }
    el.scrollIntoView(true);
    return true;
}

function weakapp_goto_top() {
    window.scrollTo(0, 0);
    return 0;
}

// The number (tl) of the first spoken line still in the window: speech starts there.
function weakapp_tts() {
    var lines = document.querySelectorAll('a.tts');
    for (var i = 0; i < lines.length; i++) {
        if (lines[i].getBoundingClientRect().bottom > 0) {
            return parseInt(lines[i].getAttribute('tl'), 10) || 0;
        }
    }
    return 0;
}

// Opens a page link (the page selector's options 'weakpageN#weakapp', a picture's address).
function weakapp_go_url(url) {
    if (url) {
        window.location.href = url;
    }
}

// Floor numbers shown, on the left or the right.
function weakapp_floors(onLeft) {
    jQ('a.deco').css('display', 'inline');
    jQ('.novel .chapterpos').css('text-align', onLeft ? 'left' : 'right');
}

function weakapp_hide_floors() {
    jQ('a.deco').css('display', 'none');
    jQ('.novel .chapterpos').css('text-align', 'right');
}

// Text size in rem, as the page's style sets it on body > div.
function weakapp_text_size(size) {
    jQ('body > div').css('font-size', size + 'rem');
}

// Size (rem), line height (%), letter spacing (px) and side margins (px) of the text.
function weakapp_text_settings(size, lineHeight, letterSpacing, paddingH) {
    weakapp_text_size(size);
    jQ('.novel').css({
        'line-height': lineHeight + '%',
        'letter-spacing': letterSpacing + 'px',
        'padding-left': paddingH + 'px',
        'padding-right': paddingH + 'px'
    });
}

function weakapp_textcolor(color) {
    jQ('.novel, a').css('color', color);
    jQ('select').css({ 'color': color, 'border-color': color });
}

function weakapp_bgcolor(color) {
    jQ('body').css('background-color', color);
}

function weakapp_text_bgcolor(textColor, bgColor) {
    weakapp_textcolor(textColor);
    weakapp_bgcolor(bgColor);
}
