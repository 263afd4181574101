/*
 * Models a list of tutorial entries: TutorialListResponse wraps a List of TutorialItem, and each
 * TutorialItem carries an id, type, name, URL, content text, status, sort value and two
 * timestamps. The outer class has no members of its own and only serves as a namespace for the two
 * nested classes. Every getter returns its field unchanged, so the strings and the list may be
 * null.
 */
package cn.calsavel.vod.bean;

import java.util.List;

public class ScreencastTutorialBean {
    /**
     * Fields use snake_case names and are reached through camelCase getters and setters; for
     * example, tutorial_url is read by getTutorialUrl and written by setTutorialUrl.
     */
    public static class TutorialItem {
        private int tutorial_id;

        private int tutorial_type;

        private String tutorial_name;

        private String tutorial_url;

        private String tutorial_content;

        private int tutorial_status;

        private int tutorial_sort;

        /**
         * create_time and update_time are longs kept exactly as given; no unit or conversion is
         * applied here.
         */
        private long create_time;

        private long update_time;

        public long getCreateTime() {
            return create_time;
        }

        public String getTutorialContent() {
            return tutorial_content;
        }

        public int getTutorialId() {
            return tutorial_id;
        }

        public String getTutorialName() {
            return tutorial_name;
        }

        public int getTutorialSort() {
            return tutorial_sort;
        }

        public int getTutorialStatus() {
            return tutorial_status;
        }

        public int getTutorialType() {
            return tutorial_type;
        }

        public String getTutorialUrl() {
            return tutorial_url;
        }

        public long getUpdateTime() {
            return update_time;
        }

        public void setCreateTime(long createTime) {
            this.create_time = createTime;
        }

        public void setTutorialContent(String tutorialContent) {
            this.tutorial_content = tutorialContent;
        }

        public void setTutorialId(int tutorialId) {
            this.tutorial_id = tutorialId;
        }

        public void setTutorialName(String tutorialName) {
            this.tutorial_name = tutorialName;
        }

        public void setTutorialSort(int tutorialSort) {
            this.tutorial_sort = tutorialSort;
        }

        public void setTutorialStatus(int tutorialStatus) {
            this.tutorial_status = tutorialStatus;
        }

        public void setTutorialType(int tutorialType) {
            this.tutorial_type = tutorialType;
        }

        public void setTutorialUrl(String tutorialUrl) {
            this.tutorial_url = tutorialUrl;
        }

        public void setUpdateTime(long updateTime) {
            this.update_time = updateTime;
        }
    }

    /**
     * getList returns null when no list was set, so callers must check for null before iterating.
     */
    public static class TutorialListResponse {
        private List<TutorialItem> list;

        public List<TutorialItem> getList() {
            return list;
        }

        public void setList(List<TutorialItem> list) {
            this.list = list;
        }
    }
}
