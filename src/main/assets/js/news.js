// The page side of the app's article and video pages: tells the app the page is ready, takes
// the app's options in init() and reports where the article's text ends.
var options = {};

window.onload = function () {
    if (window.Android && Android.onAppViewReady) {
        Android.onAppViewReady();
    }
};

function init(opts) {
    options = opts || {};
    var comments = document.getElementById('comments');
    if (comments && options.signedIn) {
        comments.style.display = 'none';
    }
    updateSubscribe();
}

function getContentEndPosition() {
    var end = document.getElementById('content-end');
    return end ? end.offsetTop : 0;
}

function updateSubscribe() {
    var button = document.getElementById('subscribe');
    if (button) {
        button.innerText = options.isSectionSubscribed ? 'Unfollow' : 'Follow';
    }
}

function toggleSubscribe(section) {
    if (options.isSectionSubscribed) {
        Android.unsubscribeSection(section);
    } else {
        Android.subscribeSection(section);
    }
    options.isSectionSubscribed = !options.isSectionSubscribed;
    updateSubscribe();
}
