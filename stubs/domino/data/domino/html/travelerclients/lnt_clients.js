/*
 * Client install links of the user home page (/traveler, WorkManager_WebPages.buildClientInstallLinks).
 * When the server cannot tell the platform from the User-Agent it renders every install link
 * hidden; this shows those that fit the browser's platform: the bold Android or Apple links, or
 * for any other platform the "configure your device" heading and the links of all platforms.
 */
(function () {
    var ua = navigator.userAgent;
    var prefix = /Android/.test(ua) ? "BoldAndroid" : (/iPhone|iPad|iPod/.test(ua) ? "BoldApple" : null);
    var hidden = document.querySelectorAll("[hidden][id]");
    for (var i = 0; i < hidden.length; i++) {
        var id = hidden[i].id;
        if (null !== prefix ? 0 === id.indexOf(prefix) : 0 !== id.indexOf("Bold")) {
            hidden[i].hidden = false;
        }
    }
})();
