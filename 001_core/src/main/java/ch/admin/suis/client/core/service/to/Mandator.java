package ch.admin.suis.client.core.service.to;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A mandator known to the validation service: its name, which callers pass on as mandant, and its
 * description in the requested language.
 */
@XmlRootElement
public class Mandator {
    /**
     * The name is what requests carry as mandant. The description follows the language asked for
     * when listing mandators.
     */
    private String name;
    private String description;

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(final String description) {
        this.description = description;
    }
}
