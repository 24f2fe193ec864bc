// Replacement for ArchivimentView: what an AchievementView tells as it shows and hides.
package com.rafaelbarbosatec.archivimentview.iterface;

public interface ShowListern {

    void start();

    void show();

    void dimiss();

    void end();
}
