/*
 * Signed-in user stored by LitePal. After sign-in exactly one row exists, and readers take
 * DataSupport.findFirst, so that first row is the session. Deleting all rows signs the user out:
 * the login screen then stays open instead of forwarding to the home page. The fields mirror the
 * server profile that the personal screens show.
 */
package cn.com.telrino.www.yanguanredcloud.db;

import org.litepal.crud.DataSupport;

public class User extends DataSupport {
    /**
     * Credential that HttpUtil.getToken(context, 2) returns; when the server refuses it, the app
     * deletes this row and goes back to login.
     */
    private String token;
    private String nickname;
    private String headimgurl;
    private int age;
    /**
     * Party join date as epoch seconds in text form; for example, choosing 2020-07-01 stores that
     * day's epoch milliseconds divided by 1000.
     */
    private String inPartyTime;
    private String mobile;
    private String passward;
    /**
     * Boxed types, so these counts can be null, unlike the primitive age.
     */
    private Integer sign;
    private Integer score;
    private Integer book;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getHeadimgurl() {
        return headimgurl;
    }

    public void setHeadimgurl(String headimgurl) {
        this.headimgurl = headimgurl;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public String getInPartyTime() {
        return inPartyTime;
    }

    public void setInPartyTime(String inPartyTime) {
        this.inPartyTime = inPartyTime;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getPassward() {
        return passward;
    }

    public void setPassward(String passward) {
        this.passward = passward;
    }

    public Integer getSign() {
        return sign;
    }

    public void setSign(Integer sign) {
        this.sign = sign;
    }

    public Integer getScore() {
        return score;
    }

    public void setScore(Integer score) {
        this.score = score;
    }

    public Integer getBook() {
        return book;
    }

    public void setBook(Integer book) {
        this.book = book;
    }
}
