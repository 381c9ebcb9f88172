/*
 * Titled with a subtitle; toString shows only the title, never the subtitle.
 */
package uk.co.privirio.meshapi.objects;

public class Label extends Titled {

    String subtitle;

    public void setSubtitle(String arg){
        subtitle = arg;
    }

    @Override
    public String toString() {
        return title;
    }
}
