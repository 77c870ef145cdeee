/*
 * Wraps a hotfix-info package so that sets treat packages with the same product code and hotfix
 * name as one, whatever their dates. It also provides a static ordering: hotfixes first, then full
 * installs, each group newest first.
 */
package cg.cz.support;

import cg.cz.server.HotfixUpgradeWrapper;

import java.util.Objects;

public class HotfixInfoDistinctWrapper {
    private final HotfixUpgradeWrapper.HotfixInfo availablePackage;

    public HotfixInfoDistinctWrapper(HotfixUpgradeWrapper.HotfixInfo availablePackage) {
        this.availablePackage = availablePackage;
    }

    public String getProductCode() {
        return availablePackage.getProductCode();
    }

    public HotfixUpgradeWrapper.HotfixInfo getPackage() {
        return availablePackage;
    }

    public String getHotfixName() {
        return availablePackage.getHotfixName();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof HotfixInfoDistinctWrapper)) return false;
        HotfixInfoDistinctWrapper that = (HotfixInfoDistinctWrapper) o;
        // The save date is ignored here, so a hash set keeps only whichever wrapper for a given
        // pair is added first.
        return Objects.equals(getProductCode(), that.getProductCode()) && Objects.equals(getHotfixName(), that.getHotfixName());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getProductCode(), getHotfixName());
    }

    /**
     * pro deduplikovanou mnozinu hotfixInfos
     * nejprve hotfixy, potom full instaly (prazdny nazev hotfixu),
     * v ramci kazde skupiny podle data posledniho ulozeni sestupne.
     */
    public static int comparator(HotfixUpgradeWrapper.HotfixInfo o1, HotfixUpgradeWrapper.HotfixInfo o2) {
        Integer hni1 = "".equals(o1.getHotfixName())?0:1;
        Integer hni2 = "".equals(o2.getHotfixName())?0:1;
        // Operands are swapped on purpose. A hotfix gets 1 and a full install 0, so
        // `hni2.compareTo(hni1)` gives -1 when `o1` is the hotfix and puts it first. A null hotfix
        // name also counts as a hotfix.
        int result = hni2.compareTo(hni1);
        if (result==0) {
            result = o2.getLastSaveDate().compareTo(o1.getLastSaveDate());
        }
        return result;
    }
}
