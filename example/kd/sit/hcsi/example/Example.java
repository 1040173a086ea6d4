/*
 * Runs the social-insurance base flow the way a user would and prints each stage to the console.
 * It loads seed data, saves a super-user row for user 1, lists the insurance files, then triggers
 * base generation from the list for payers 41 and 42. The calculation opens a progress view, and
 * the code polls its bar until the bar stops. Finally it prints the current-version bases in the
 * store, one line per entry row. Each later view is reached through lastShown on the list, so the
 * steps must run in this order.
 */
package kd.sit.hcsi.example;

import java.util.Arrays;
import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.FormView;
import kd.bos.stub.Host;
import kd.bos.stub.Store;

/**
 * Does the host's part: loads a small data file, opens the social-insurance file list as the host
 * would, runs the base generator from it over one payer and prints what a user would see.
 */
public class Example {
    public static void main(String[] args) throws InterruptedException {
        Host.load("/data.json");
        // The perm_superuser row for user 1 is saved before any view opens, so it is already in
        // the store when the list and generator load.
        Store.get().save("perm_superuser", Store.get().row("perm_superuser", Collections.<String, Object>singletonMap("user", 1L)));

        FormView list = Host.openList("hcsi_sinsurfile");
        System.out.println("人员社保档案：");
        for (DynamicObject file : list.getRows()) {
            System.out.println("  " + file.getString("number") + " " + file.getString("name") + " "
                + file.getString("welfarepayer.name") + " " + file.getString("status"));
        }

        list.operate("donothing_genbasebyrule");
        // The operation shows the generator as a new view, and lastShown is read right after it,
        // before any other operation could show another view.
        FormView generator = list.lastShown();
        generator.setValue("rangetype", "bycompany");
        generator.setValue("caltype", "1");
        generator.setValue("bsed", DynamicObject.toDate("2025-01-01"));
        generator.setValue("welfarepayers", Arrays.asList(41L, 42L));
        generator.operate("donothing_cal");
        System.out.println("基数生成器：" + generator.notifications("tip") + generator.notifications("error")
            + list.notifications("tip"));

        // The calculate operation shows the progress view on top of the list, so lastShown now
        // returns that view rather than the generator.
        FormView progress = list.lastShown();
        ProgressBar bar = progress.getControl("progressbarap");
        // Polls at most 50 times, 100 ms apart, so about five seconds, and stops early once the
        // bar is no longer started; tick advances the bar each round.
        for (int i = 0; i < 50 && bar.isStarted(); i++) {
            Thread.sleep(100);
            bar.tick();
        }
        System.out.println("计算进度：" + bar.getPercent() + "%，总数 " + label(progress, "totallabel") + "，成功 "
            + label(progress, "success") + "，失败 " + label(progress, "fail") + "，" + label(progress, "timelabel"));

        System.out.println("生成的社保基数：");
        // Only rows flagged as the current version are printed, with one output line for each
        // entry row of each base.
        for (DynamicObject base : Store.get().query("hcsi_sinsurbase", new QFilter("iscurrentversion", "=", Boolean.TRUE))) {
            for (DynamicObject value : base.getDynamicObjectCollection("entryentity")) {
                System.out.println("  " + base.getString("sinsurfile.number") + " " + base.getString("welfaretype.name") + " "
                    + value.getString("insuranceprop.name") + " " + value.getBigDecimal("numvalue").toPlainString()
                    + " 自 " + String.format("%tF", base.getDate("bsed")));
            }
        }
    }

    /**
     * Reads the text of the label control with the given key on the given view.
     */
    private static String label(FormView view, String key) {
        return view.<Label>getControl(key).getText();
    }
}
