/*
 * Keeps the user's list of resource agreements, each pairing a resource key and its current
 * checksum with the agreement the user accepted, and answers which entries still need acceptance
 * or re-acceptance. instanceAndLoadAgreements builds an instance and restores the list and the
 * required flag from the protocol-buffer database, falling back to the file cache. The add,
 * replace and update methods then edit the shared rids vector in place, and saveRids must be
 * called to persist those edits. Whether agreements are demanded combines the stored flag, a
 * caller flag and local account, card or ticket data.
 */
package se.obvonia.android.mobitime.GDPR;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import se.obvonia.android.helpers.DB.MobiTimeDBOpenHelper;
import se.obvonia.android.helpers.DB.Models.DBSelection;
import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.helpers.PbDB;
import se.obvonia.android.mobitime.GDPR.Models.Agreement;
import se.obvonia.android.mobitime.GDPR.Models.ResourceAgreement;
import se.obvonia.android.mobitime.GDPR.Models.ResourceAgreementStore;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.main.MobiTimeApplication;
import se.obvonia.android.mobitime.patternticket.Models.PatternTicketPreview;
import se.obvonia.android.mobitime.payment.Models.CardSession;
import se.obvonia.android.mobitime.util.datamodels.UserSession;
import se.obvonia.android.util.FileCache;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.StringUtils;

public class GDPRResourceAgreement implements Parcelable {
    private static final String RESOURCEAGREEMENT_STORE = "resourceagreement_store";
    public PbDB pbDB = new PbDB(PbDB.NAME.RESOURCE_AGREEMENT);
    /**
     * Only read here, as the fallback source in restoreRids; saveRids writes to pbDB instead.
     */
    public FileCache resourceAgreementStore = new FileCache("ra");
    public Vector<ResourceAgreement> rids;
    public boolean isResourceAgreementRequired;

    public GDPRResourceAgreement (Vector<ResourceAgreement> rid, boolean isResourceAgreementRequired) {
        this.rids = rid;
        this.isResourceAgreementRequired = isResourceAgreementRequired;
    }

    public static GDPRResourceAgreement instanceAndLoadAgreements() {
        // Starts with an empty list and a false flag, which stay in place if restoreRids finds
        // nothing usable.
        GDPRResourceAgreement gdprResourceAgreement = new GDPRResourceAgreement();
        gdprResourceAgreement.rids = new Vector<>();
        gdprResourceAgreement.isResourceAgreementRequired = false;
        gdprResourceAgreement.restoreRids();
        return gdprResourceAgreement;
    }

    private GDPRResourceAgreement(){}

    /**
     * Merges by resource key: old entries whose key appears in newItems are dropped, the rest keep
     * their order, and all new items are appended. For example, old [A, B] with new [B2, C] gives
     * [A, B2, C].
     */
    public void addOrReplace(ArrayList<ResourceAgreement> newItems){
        LogUtils.print_trace();
        Vector<ResourceAgreement> old = new Vector<>(this.rids);
        Vector<ResourceAgreement> newRids = new Vector<>(newItems);
        // The vector is cleared in place rather than replaced, so a holder of the reference from
        // getResourceAgreements sees the merged result.
        this.rids.clear();
        boolean exists;
        for(ResourceAgreement v : old){
            exists = false;
            for(ResourceAgreement n:newRids){
                if(v.rid.getKey().equals(n.rid.getKey())){
                    exists = true;
                    break;
                }
            }

            if(!exists){
                this.rids.add(v);
            }
        }
        this.rids.addAll(newRids);
    }

    /**
     * An incoming entry whose key is null never matches an existing one, so it is always added.
     */
    public void addIfNotExist(ResourceAgreement resourceAgreement){
        LogUtils.print_trace();
        if(!resourceAgreementExists(resourceAgreement.rid.getKey(),this.rids)){
            this.rids.add(resourceAgreement);
        }
    }

    /**
     * Each item is also checked against entries added earlier in this loop, so duplicate keys in
     * the input are added once.
     */
    public void addIfNotExist(ArrayList<ResourceAgreement> resourceAgreements){
        LogUtils.print_trace();
        for (ResourceAgreement resourceAgreement: resourceAgreements) {
            if(!resourceAgreementExists(resourceAgreement.rid.getKey(),this.rids)){
                this.rids.add(resourceAgreement);
            }
        }
    }

    /**
     * Attaches accepted agreements to entries by matching checksums; the first matching agreement
     * wins, and entries with no match keep whatever agreement they already had.
     */
    public void updateAgreements(ArrayList<Agreement> agreements){
        LogUtils.print_trace();
        for(int i = 0; i < this.rids.size();i++){
            Agreement agreement = findAgreement(this.rids.get(i).checksum,agreements);
            if(agreement != null){
                this.rids.get(i).agreement = agreement;
            }
        }
    }

    private Agreement findAgreement(byte[] checksum, ArrayList<Agreement> agreements){
        for(Agreement r:agreements){
            // Arrays.toString renders both arrays as text of their elements, so this compares
            // contents rather than references; a null checksum on either side never matches.
            if(checksum != null && r.checksum != null && Arrays.toString(checksum).equals(Arrays.toString(r.checksum))){
                return r;
            }
        }
        return null;
    }

    private boolean resourceAgreementExists(String rid, Vector<ResourceAgreement> resourceAgreements){
        for(ResourceAgreement r : resourceAgreements){
            if(rid != null && r.rid != null && rid.equals(r.rid.getKey())){
                return true;
            }
        }
        return false;
    }

    /**
     * Checks whether the existing ResourceAgreement list holds an entry with the same checksum and the same rid
     *
     * @param resourceAgreement A  new or added ResourceAgreement
     * @return true if a matching agreement is found in the Vector
     */
    public boolean resourceAgreementExists(ResourceAgreement resourceAgreement){
        for(ResourceAgreement r : this.rids){
            if(resourceAgreement != null && resourceAgreement.checksum != null && r.checksum != null
                    && Arrays.toString(resourceAgreement.checksum).equals(Arrays.toString(r.checksum))
                    && r.rid.getKey().equals(resourceAgreement.rid.getKey())){
                return true;
            }
        }
        return false;
    }

    /**
     * An entry counts as accepted when any stored entry with the same key carries an agreement,
     * whether or not its checksum is current.
     */
    public boolean resourceAgreementAccepted(ResourceAgreement resourceAgreement){
        for(ResourceAgreement r : this.rids){
            if(r.rid != null && resourceAgreement.rid != null && r.rid.getKey().equals(resourceAgreement.rid.getKey()) && r.agreement != null){
                return true;
            }
        }
        return false;
    }

    /**
     * True when the stored entry with the same key has an accepted agreement whose checksum
     * differs from the given one. A stored agreement with a null checksum renders as the text null
     * and so always counts as changed.
     */
    public boolean resourceAgreementUpdated(ResourceAgreement resourceAgreement){
        for(ResourceAgreement r : this.rids){
            if(resourceAgreement != null && resourceAgreement.checksum != null && r.agreement != null
                    && !Arrays.toString(resourceAgreement.checksum).equals(Arrays.toString(r.agreement.checksum))
                    && r.rid.getKey().equals(resourceAgreement.rid.getKey())){
                LogUtils.d("GDPR","old: " + StringUtils.hexEncode(r.checksum));
                LogUtils.d("GDPR","new: " + StringUtils.hexEncode(resourceAgreement.checksum));
                return true;
            }
        }
        return false;
    }

    /**
     * The chain short-circuits, so requiredLocal and its preference and database reads run only
     * when neither the stored flag nor restServer is set.
     */
    public boolean isRequired(boolean restServer){
        LogUtils.print_trace();
        return isResourceAgreementRequired || restServer || requiredLocal();
    }

    public Vector<ResourceAgreement> agreementNeeded(boolean restServer) {
        LogUtils.print_trace();
        return getAgreementsIfNeeded(isRequired(restServer));
    }

    /**
     * Returns null when there is no list, when agreements are not required, or when every entry
     * already has an agreement; otherwise it returns the entries lacking one, in list order. An
     * empty vector is never returned.
     */
    private Vector<ResourceAgreement> getAgreementsIfNeeded(boolean isAgreementRequired) {
        LogUtils.print_trace();
        if(this.rids == null){
            return null;
        }

        Vector<ResourceAgreement> tmp = new Vector<>();
        if(isAgreementRequired){
            for(ResourceAgreement ra:this.rids){
                if(ra.agreement == null){
                    tmp.add(ra);
                }
            }
        } else {
            return null;
        }
        return tmp.size() > 0 ? tmp : null;
    }

    /**
     * Collects accepted entries whose current checksum differs from the accepted agreement's;
     * unlike resourceAgreementUpdated, entries with a null checksum on either side are skipped.
     * Returns null when none qualify.
     */
    public Vector<ResourceAgreement> getUpdateNeeded() {
        LogUtils.print_trace();
        Vector<ResourceAgreement> tmp = new Vector<>();
        for(ResourceAgreement ra:this.rids){
            if(ra.agreement != null && ra.checksum != null && ra.agreement.checksum != null){
                if(!Arrays.toString(ra.checksum).equals(Arrays.toString(ra.agreement.checksum))){
                    tmp.add(ra);
                }
            }
        }
        return tmp.size() > 0 ? tmp : null;
    }

    /**
     * The database record takes precedence; the file cache is read only when the database has
     * none.
     */
    private void restoreRids(){
        LogUtils.print_trace();
        try {
            ProtocolBufferInput pbRids = pbDB.getProtocolBufferInput("agreement_store");
            if (pbRids != null) {
                ResourceAgreementStore ras = new ResourceAgreementStore(pbRids);
                // An empty stored list leaves the current rids in place, while the required flag
                // is taken from the store either way.
                if(ras.agreements != null  && ras.agreements.size() > 0){
                    this.rids = ras.agreements;
                }
                this.isResourceAgreementRequired = ras.isResourceAgreementRequired;
               LogUtils.pretty_object(this.rids);
            } else {
                // Fall back to the agreements kept in the file cache
                byte[] bytes = resourceAgreementStore.get(RESOURCEAGREEMENT_STORE);;
                LogUtils.bytesInHex(bytes);
                ProtocolBufferInput pbRAList = new ProtocolBufferInput(bytes);
                ResourceAgreementStore ras = new ResourceAgreementStore(pbRAList);
                if(ras.agreements != null  && ras.agreements.size() > 0){
                    this.rids = ras.agreements;
                }
                this.isResourceAgreementRequired = ras.isResourceAgreementRequired;
                LogUtils.pretty_object(this.rids);
            }
        } catch (NullPointerException | IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the list and flag under the same key that restoreRids reads first, then commits.
     * Failures are only logged, so the caller is not told when nothing was saved.
     */
    public void saveRids(){
        LogUtils.print_trace();
        try {
            pbDB.putProtocolBufferOutput("agreement_store",
                    new ResourceAgreementStore(this.rids, this.isResourceAgreementRequired).getProtocolBufferOutput());
            pbDB.commit();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Reports true at the first sign of local user data, checked in this order: a saved email
     * preference, an active user session, any stored card session, then any pattern ticket
     * preview.
     */
    private boolean requiredLocal(){
        LogUtils.print_trace();
        String savedEmail = ActivityX.readSharedPrefsString(MobiTimeApplication.instance.getApplicationContext(),
                "pref_file_main", "key_email", null);
        if(savedEmail != null){
            return true;
        }

        MobiTimeDBOpenHelper dbHelper = MobiTimeDBOpenHelper.getInstance();

        UserSession userSession = UserSession.getUserSession();
        if(userSession != null && userSession.session != null){
            return true;
        }

        List<CardSession> cardSessions = CardSession.getCardSessions(dbHelper);
        if(cardSessions != null && cardSessions.size() > 0){
            return true;
        }

        DBSelection selection = new DBSelection();
        selection.where = null;
        List<PatternTicketPreview> ticketPreviews = PatternTicketPreview.getPreviews(dbHelper, selection);

        return ticketPreviews != null && ticketPreviews.size() > 0;
    }

    /**
     * Returns the live vector, so a caller's edits change this object's state.
     */
    public Vector<ResourceAgreement> getResourceAgreements() {
        return this.rids;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the store contents travel through the Parcel; pbDB and the file cache are rebuilt
        // by field initializers on the receiving side.
        ResourceAgreementStore ras = new ResourceAgreementStore(this.rids, this.isResourceAgreementRequired);
        byte[] rasBytes = ras.getProtocolBufferOutput().toByteArray();
        // The explicit length lets createFromParcel size its array before readByteArray, which
        // needs an array of exactly the written length.
        dest.writeInt(rasBytes.length);
        dest.writeByteArray(rasBytes);

    }

    public static final Creator<GDPRResourceAgreement> CREATOR
            = new Creator<GDPRResourceAgreement>() {
        public GDPRResourceAgreement createFromParcel(Parcel in) {
            byte rasBytes[] = new byte[in.readInt()];
            in.readByteArray(rasBytes);
            ResourceAgreementStore ras = new ResourceAgreementStore(new ProtocolBufferInput(rasBytes));
            return new GDPRResourceAgreement(ras.agreements, ras.isResourceAgreementRequired);
        }

        public GDPRResourceAgreement[] newArray(int size) {
            return new GDPRResourceAgreement[size];
        }
    };
}
