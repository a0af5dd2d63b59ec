// Shared script of the pages. The app's Java side reaches the page through the functions below;
// the page reaches the app through the bridge object "WebView".

// The server's address: the same setting as the app's WebService.
var SERVER = 'http://localhost:8080/';

var LOADER = {
    show: function () { $('#loader').show(); },
    hide: function () { $('#loader').hide(); }
};

function decodeJSON(text) {
    return text ? JSON.parse(text) : null;
}

// Calls the server (a GET without data, else a POST of the form), then done with its answer.
function api(path, data, done) {
    $.ajax({ url: SERVER + path, type: data ? 'POST' : 'GET', data: data, dataType: 'json',
        xhrFields: { withCredentials: true } })
        .done(done)
        .fail(function (xhr) {
            var answer = decodeJSON(xhr.responseText);
            WebView.nativeAlert(answer && answer.error ? answer.error : 'The server cannot be reached');
        });
}

// Signs in (login and password, sign-up, or a Facebook token) and hands the user to the app.
function signIn(creds) {
    api('login', creds, function (user) {
        var saved = creds.fbToken ? { fbToken: creds.fbToken } : { login: creds.login, password: creds.password };
        WebView.saveUserObject(JSON.stringify(user), JSON.stringify(saved), creds.signup === '1' ? '1' : '0',
            user.login, user.image);
    });
}

// Lists the matches from the server; a row opens the conversation.
function listMatches(list) {
    api('matches', null, function (matches) {
        $(list).empty();
        $.each(matches, function (i, m) {
            $('<li>').text(m.login + ': ' + m.text).appendTo(list).click(function () {
                WebView.callIntent('mailbox', JSON.stringify({ id: m.id }));
            });
        });
    });
}

window.sendParams = function (p) {
    window.params = p;
    $(document).trigger('params', [p]);
};

window.setUser = function (user, fromNative) {
    window.user = user;
    $(document).trigger('user', [user]);
};

window.autoLogin = function (creds) {
    if (creds) {
        signIn(creds);
    }
};

window.fbLogin = function (token) {
    signIn({ fbToken: token });
};

window.showRadar = function (lon, lat, params) {
    $('#position').text(lat + ', ' + lon);
};

function rotate(angle) {
    $('#needle').css('transform', 'rotate(' + angle + 'deg)');
}

function cbImageUpload() {
    LOADER.hide();
    api('profile', null, function (user) {
        WebView.updateUser(JSON.stringify(user));
        window.setUser(user, false);
    });
}
