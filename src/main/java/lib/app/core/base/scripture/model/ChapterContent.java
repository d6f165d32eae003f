package lib.app.core.base.scripture.model;

import lib.app.core.base.common.media.VideoItem;
import lib.app.core.base.scripture.annotations.Annotation;
import lib.app.core.base.scripture.annotations.AnnotationList;

import java.util.ArrayList;
import java.util.List;

/**
 * What a built page links to, each kept under the index its link carries: the texts of
 * footnotes, cross references and introduction links, references, annotations and videos.
 */
public class ChapterContent {
    private final List<String> texts = new ArrayList<>();
    private final List<Project> references = new ArrayList<>();
    private final AnnotationList annotations = new AnnotationList();
    private final List<VideoItem> videos = new ArrayList<>();

    /**
     * Indices count from 0 in the order added: the first text is 0, the second 1.
     */
    public int addText(String text) {
        texts.add(text);
        return texts.size() - 1;
    }

    public String getText(int index) {
        // An index outside the list gives "", so a link with a stale index shows nothing.
        return index >= 0 && index < texts.size() ? texts.get(index) : "";
    }

    public int addReference(Project reference) {
        references.add(reference);
        return references.size() - 1;
    }

    public Project getReference(int index) {
        // Unlike getText, an index outside the list throws IndexOutOfBoundsException.
        return references.get(index);
    }

    public int addAnnotation(Annotation annotation) {
        annotations.add(annotation);
        return annotations.size() - 1;
    }

    public AnnotationList getAnnotations() {
        return annotations;
    }

    public List<VideoItem> getVideos() {
        return videos;
    }
}
