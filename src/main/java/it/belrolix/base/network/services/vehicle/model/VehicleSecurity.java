/*
 * Holds an id plus numbered string slots in a serializable bean: email slots 2 to 8, and pwd and
 * seq slots 1 to 8. The Integer constructor turns eight numbers into zero-padded pwd strings
 * through paddingIfNeeded. getSeq picks the first seq slot that is set, except when slot one has a
 * pwd but no seq. Every other member reads or writes a single field.
 */
package it.belrolix.base.network.services.vehicle.model;

import java.io.Serializable;

public class VehicleSecurity implements Serializable {
    /**
     * Email slots start at 2, since there is no email1 field, and neither constructor sets any of
     * them.
     */
    private String email2;
    private String email3;
    private String email4;
    private String email5;
    private String email6;
    private String email7;
    private String email8;
    private Long id;
    /**
     * Filled either already padded by the Integer constructor or as given, unchanged, by the
     * setters.
     */
    private String pwd1;
    private String pwd2;
    private String pwd3;
    private String pwd4;
    private String pwd5;
    private String pwd6;
    private String pwd7;
    private String pwd8;
    /**
     * Neither constructor sets the seq slots; only the setters fill them, and getSeq reads them in
     * order.
     */
    private String seq1;
    private String seq2;
    private String seq3;
    private String seq4;
    private String seq5;
    private String seq6;
    private String seq7;
    private String seq8;

    /**
     * Left-pads the decimal form of value with zeros up to four characters. For example, 7 becomes
     * "0007" and 42 becomes "0042", while 12345 is returned unchanged because it is already
     * longer. A null argument becomes the four-character string "null" through String.valueOf and
     * is returned as is.
     */
    private static String paddingIfNeeded(Integer value){
        String s = String.valueOf(value);
        if (s.length() == 3) {
            return "0" + s;
        } else if (s.length() == 2) {
            return "00" + s;
        } else if (s.length() == 1){
            return "000" + s;
        }
        return s;
    }

    /**
     * Each argument is padded on its own, so pwd1 through pwd8 all come out at least four
     * characters long. The emails, seq values and id stay null.
     */
    public VehicleSecurity(Integer pwd1, Integer pwd2, Integer pwd3, Integer pwd4, Integer pwd5, Integer pwd6, Integer pwd7,
            Integer pwd8) {
        this.pwd1 = paddingIfNeeded(pwd1);
        this.pwd2 = paddingIfNeeded(pwd2);
        this.pwd3 = paddingIfNeeded(pwd3);
        this.pwd4 = paddingIfNeeded(pwd4);
        this.pwd5 = paddingIfNeeded(pwd5);
        this.pwd6 = paddingIfNeeded(pwd6);
        this.pwd7 = paddingIfNeeded(pwd7);
        this.pwd8 = paddingIfNeeded(pwd8);
    }

    /**
     * Leaves every field null, for filling through the setters.
     */
    public VehicleSecurity() {
    }

    public String getEmail2() {
        return email2;
    }

    public String getEmail3() {
        return email3;
    }

    public String getEmail4() {
        return email4;
    }

    public String getEmail5() {
        return email5;
    }

    public String getEmail6() {
        return email6;
    }

    public String getEmail7() {
        return email7;
    }

    public String getEmail8() {
        return email8;
    }

    public Long getId() {
        return id;
    }

    public String getPwd1() {
        return pwd1;
    }

    public String getPwd2() {
        return pwd2;
    }

    public String getPwd3() {
        return pwd3;
    }

    public String getPwd4() {
        return pwd4;
    }

    public String getPwd5() {
        return pwd5;
    }

    public String getPwd6() {
        return pwd6;
    }

    public String getPwd7() {
        return pwd7;
    }

    public String getPwd8() {
        return pwd8;
    }

    /**
     * If pwd1 is set but seq1 is not, returns null at once without looking at seq2 to seq8.
     * Otherwise returns the first non-null value of seq1 through seq8, or null when all are null.
     * For example, pwd1 null, seq1 null and seq3 "x" gives "x", while pwd1 "0001", seq1 null and
     * seq3 "x" gives null.
     */
    public String getSeq() {
        if (getPwd1() != null && getSeq1() == null) {
            return null;
        } else if (getSeq1() != null) {
            return getSeq1();
        } else if (getSeq2() != null) {
            return getSeq2();
        } else if (getSeq3() != null) {
            return getSeq3();
        } else if (getSeq4() != null) {
            return getSeq4();
        } else if (getSeq5() != null) {
            return getSeq5();
        } else if (getSeq6() != null) {
            return getSeq6();
        } else if (getSeq7() != null) {
            return getSeq7();
        } else if (getSeq8() != null) {
            return getSeq8();
        }else
            return null;
    }

    public String getSeq1() {
        return this.seq1;
    }

    public String getSeq2() {
        return this.seq2;
    }

    public String getSeq3() {
        return this.seq3;
    }

    public String getSeq4() {
        return this.seq4;
    }

    public String getSeq5() {
        return this.seq5;
    }

    public String getSeq6() {
        return this.seq6;
    }

    public String getSeq7() {
        return this.seq7;
    }

    public String getSeq8() {
        return this.seq8;
    }


    public void setEmail2(String email2) {
        this.email2 = email2;
    }

    public void setEmail3(String email3) {
        this.email3 = email3;
    }

    public void setEmail4(String email4) {
        this.email4 = email4;
    }

    public void setEmail5(String email5) {
        this.email5 = email5;
    }

    public void setEmail6(String email6) {
        this.email6 = email6;
    }

    public void setEmail7(String email7) {
        this.email7 = email7;
    }

    public void setEmail8(String email8) {
        this.email8 = email8;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setPwd1(String pwd1) {
        this.pwd1 = pwd1;
    }

    public void setPwd2(String pwd2) {
        this.pwd2 = pwd2;
    }

    public void setPwd3(String pwd3) {
        this.pwd3 = pwd3;
    }

    public void setPwd4(String pwd4) {
        this.pwd4 = pwd4;
    }

    public void setPwd5(String pwd5) {
        this.pwd5 = pwd5;
    }

    public void setPwd6(String pwd6) {
        this.pwd6 = pwd6;
    }

    public void setPwd7(String pwd7) {
        this.pwd7 = pwd7;
    }

    public void setPwd8(String pwd8) {
        this.pwd8 = pwd8;
    }

    public void setSeq1(String seq1) {
        this.seq1 = seq1;
    }

    public void setSeq2(String seq2) {
        this.seq2 = seq2;
    }

    public void setSeq3(String seq3) {
        this.seq3 = seq3;
    }

    public void setSeq4(String seq4) {
        this.seq4 = seq4;
    }

    public void setSeq5(String seq5) {
        this.seq5 = seq5;
    }

    public void setSeq6(String seq6) {
        this.seq6 = seq6;
    }

    public void setSeq7(String seq7) {
        this.seq7 = seq7;
    }

    public void setSeq8(String seq8) {
        this.seq8 = seq8;
    }


}
