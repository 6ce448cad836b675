/*
 * Stands for the jQuery "lazyload" plug-in the reader's page loads (not served as a package here).
 * Written from its one caller, webview.js: $(images).lazyload({data_attribute, threshold}).
 * Each image keeps its placeholder until it comes within threshold px of the window, then gets the
 * address held in its data-<data_attribute>; checked at once, when scrolling stops and on resize.
 */
(function ($) {
    $.fn.lazyload = function (options) {
        var settings = $.extend({ data_attribute: 'original', threshold: 0 }, options);
        var waiting = this.toArray();

        function check() {
            var top = -settings.threshold, bottom = window.innerHeight + settings.threshold;
            waiting = waiting.filter(function (img) {
                var r = img.getBoundingClientRect();
                if (r.bottom < top || r.top > bottom) {
                    return true;
                }
                var src = img.getAttribute('data-' + settings.data_attribute);
                if (src) {
                    img.src = src;
                }
                return false;
            });
            if (waiting.length === 0) {
                $(window).off('scrollstop resize', check);
            }
        }

        $(window).on('scrollstop resize', check);
        check();
        return this;
    };
})(jQuery);
