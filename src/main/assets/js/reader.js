// The page script: the functions the reader calls on a page, and verse taps that select.

// Calls fn on each element of a verse: id (or id + 'a'), then id+1, id+2 and so on.
function forEachPart(id, fn) {
    var i = 0;
    var el = document.getElementById(id) || document.getElementById(id + 'a');
    while (el) {
        fn(el);
        i++;
        el = document.getElementById(id + '+' + i);
    }
}

// An Android colour (ARGB int) as a CSS colour.
function cssColor(color) {
    if (typeof color !== 'number') {
        return color;
    }
    return 'rgba(' + ((color >> 16) & 255) + ',' + ((color >> 8) & 255) + ',' + (color & 255) + ','
        + (((color >>> 24) & 255) / 255) + ')';
}

function highlightElements(id, color) {
    forEachPart(id, function (el) { el.style.backgroundColor = cssColor(color); });
}

function removeHighlightingFromElements(id) {
    forEachPart(id, function (el) { el.style.backgroundColor = ''; });
}

function modifyClassOfElements(id, className, add) {
    forEachPart(id, function (el) {
        if (add) {
            el.classList.add(className);
        } else {
            el.classList.remove(className);
        }
    });
}

function selectElements(id) {
    modifyClassOfElements(id, 'selected', true);
}

function deselectElements(id) {
    modifyClassOfElements(id, 'selected', false);
}

function addBookmark(id, index) {
    var el = document.getElementById(id);
    if (el) {
        var link = document.createElement('a');
        link.className = 'bookmark';
        link.id = 'bookmark-' + index;
        link.href = 'B-' + index;
        link.innerHTML = ' &#128278;';
        el.appendChild(link);
    }
}

function removeBookmark(index) {
    var link = document.getElementById('bookmark-' + index);
    if (link) {
        link.parentNode.removeChild(link);
    }
}

// Fades the element's background from startColor to endColor over duration ms, then sets the
// background (empty: none).
function fade(el, startColor, endColor, background, duration) {
    var from = parseColor(startColor);
    var to = parseColor(endColor);
    var start = Date.now();
    function step() {
        var t = Math.min(1, (Date.now() - start) / duration);
        if (from && to) {
            var c = [];
            for (var k = 0; k < 4; k++) {
                c.push(from[k] + (to[k] - from[k]) * t);
            }
            el.style.backgroundColor = 'rgba(' + Math.round(c[0]) + ',' + Math.round(c[1]) + ','
                + Math.round(c[2]) + ',' + c[3] + ')';
        }
        if (t < 1) {
            window.setTimeout(step, 50);
        } else {
            el.style.backgroundColor = background;
        }
    }
    step();
}

// A CSS colour as [r, g, b, a], read back from the computed style of a scratch element.
function parseColor(color) {
    var probe = document.createElement('div');
    probe.style.color = color;
    document.body.appendChild(probe);
    var match = window.getComputedStyle(probe).color.match(/[\d.]+/g);
    document.body.removeChild(probe);
    if (!match || match.length < 3) {
        return null;
    }
    return [+match[0], +match[1], +match[2], match.length > 3 ? +match[3] : 1];
}

function changeAnswerColor(id, textColor, backgroundColor) {
    var el = document.getElementById(id);
    if (el) {
        el.style.color = textColor;
        el.style.backgroundColor = backgroundColor;
    }
}

function showNextButton() {
    var next = document.getElementById('next');
    if (next) {
        next.style.display = 'block';
    }
}

function showExplanation(html) {
    var explanation = document.getElementById('explanation');
    if (explanation) {
        explanation.innerHTML = html;
    }
}

function showExplanationAndNextButton(html) {
    showExplanation(html);
    showNextButton();
}

function playVideoFile(videoId, path) {
    var el = document.getElementById(videoId);
    if (el) {
        el.innerHTML = '<video controls autoplay style="width: 100%" src="' + path + '"></video>';
    }
}

function playOnlineVideo(videoId, url) {
    var el = document.getElementById(videoId);
    if (el) {
        el.innerHTML = '<iframe style="width: 100%; height: 56vw; border: 0" allowfullscreen src="' + url
            + '"></iframe>';
    }
}

// A tap on a verse (not on a link in it) navigates to SELECT-<id> or DESELECT-<id>.
document.addEventListener('click', function (event) {
    var el = event.target;
    if (el.closest && el.closest('a')) {
        return;
    }
    while (el && !(el.id && /^v\d+/.test(el.id))) {
        el = el.parentElement;
    }
    if (el) {
        var id = el.id.replace(/^(v\d+).*$/, '$1');
        var selected = el.classList.contains('selected');
        window.location.href = (selected ? 'DESELECT-' : 'SELECT-') + encodeURIComponent(id);
    }
});
